/*
 * Maps Message objects to rows of the messages table and back, and counts messages and rooms.
 * Writes go through adapters and shared statements built once in the constructor, all binding the
 * ten columns with bindMessage. Each write runs in a transaction that commits only if
 * setTransactionSuccessful is reached. Reads acquire a RoomSQLiteQuery, bind it and pass it to a
 * helper: the blocking helpers release it after one use, while the Rx helpers keep it for repeated
 * runs and release it in the callable's finalize. readMessages turns each cursor row back into a
 * Message with the same two converters.
 */
package com.lanvino.common.controller.im.roomdb;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvino.common.controller.im.roomdb.entities.ChatTypeConverters;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access to the messages table for MessageDao, in the form of the other Room 2.0 DAOs. Plain
 * return types query on the calling thread; Single, Maybe and Flowable results query on
 * subscription, and the Flowables query again after each change to the tables they read.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  // The same converter instances serve bindMessage on write and readMessages on read.
  private final ChatTypeConverters __chatTypeConverters = new ChatTypeConverters();

  private final MessageTypeConverters __messageTypeConverters = new MessageTypeConverters();

  private final EntityDeletionOrUpdateAdapter<Message> __deletionAdapterOfMessage;

  private final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;

  // A SharedSQLiteStatement compiles its SQL once and hands the same statement out again after
  // release; runShared and runSharedCount pair each acquire with a release.
  private final SharedSQLiteStatement __preparedStmtOfMarkReadChat;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMessagesForChat;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMessagesForRoom;

  // Builds each adapter and shared statement once per DAO; each one knows only its SQL text and
  // how to bind a Message.
  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid: a new Message with
      // id 0 gets the next id, while a Message with id 7 is written with id 7.
      @Override
      public String createQuery() {
        // OR IGNORE: a repeated externalId hits the unique index and the insert returns -1.
        return "INSERT OR IGNORE INTO `messages`(`id`,`chatId`,`chatType`,`status`,`creationTime`,`modificationTime`,`text`,`externalId`,`read`,`remoteAddress`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // The insert's column list matches bindMessage's positions 1 to 10.
        bindMessage(stmt, value);
      }
    };
    // The delete matches on id only; no other field of the passed Message is read.
    this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `messages` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // UPDATE OR ABORT means a constraint conflict, such as a repeated externalId, throws instead
    // of skipping the row.
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `messages` SET `id` = ?,`chatId` = ?,`chatType` = ?,`status` = ?,`creationTime` = ?,`modificationTime` = ?,`text` = ?,`externalId` = ?,`read` = ?,`remoteAddress` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        bindMessage(stmt, value);
        // Position 11 is the WHERE id; the SET list writes the same id at position 1, so the row
        // keeps its key.
        stmt.bindLong(11, value.getId());
      }
    };
    // Marks every message with this chatId as read, whatever its chatType.
    this.__preparedStmtOfMarkReadChat = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE messages SET read = 1 WHERE chatId = ?";
      }
    };
    this.__preparedStmtOfDeleteMessagesForChat = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM messages WHERE chatType = ? AND chatId = ?";
      }
    };
    // Unlike deleteMessagesForChat, this matches chatId alone, across all chat types.
    this.__preparedStmtOfDeleteAllMessagesForRoom = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM messages WHERE chatId = ?";
      }
    };
  }

  /** Positions 1 to 10 follow the column list of the insert and update statements. */
  private void bindMessage(SupportSQLiteStatement stmt, Message value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getChatId());
    stmt.bindLong(3, __chatTypeConverters.toChatTypeId(value.getChatType()));
    stmt.bindLong(4, value.getStatus());
    stmt.bindLong(5, value.getCreationTime());
    stmt.bindLong(6, value.getModificationTime());
    // Null strings are bound with bindNull because the statement's bindString does not take null.
    if (value.getText() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.getText());
    }
    if (value.getExternalId() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.getExternalId());
    }
    stmt.bindLong(9, __messageTypeConverters.toStateString(value.getReadState()));
    if (value.getRemoteAddress() == null) {
      stmt.bindNull(10);
    } else {
      stmt.bindString(10, value.getRemoteAddress());
    }
  }

  /** Reads every row of the cursor as a Message; the cursor stays open. */
  private List<Message> readMessages(Cursor _cursor) {
    // Indexes are looked up by name once, before the loop; getColumnIndexOrThrow throws if the
    // SELECT lacks a column.
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
    final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
    final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
    final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
    final int _cursorIndexOfModificationTime = _cursor.getColumnIndexOrThrow("modificationTime");
    final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
    final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
    final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("read");
    final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
    // The list is presized from getCount; an empty cursor gives an empty list, not null.
    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Message _item = new Message(
          _cursor.getLong(_cursorIndexOfId),
          _cursor.getLong(_cursorIndexOfChatId),
          __chatTypeConverters.toChatType(_cursor.getInt(_cursorIndexOfChatType)),
          _cursor.getInt(_cursorIndexOfStatus),
          _cursor.getLong(_cursorIndexOfCreationTime),
          _cursor.getLong(_cursorIndexOfModificationTime),
          _cursor.getString(_cursorIndexOfText),
          _cursor.getString(_cursorIndexOfExternalId),
          __messageTypeConverters.toChatRoomState(_cursor.getInt(_cursorIndexOfRead)),
          _cursor.getString(_cursorIndexOfRemoteAddress));
      _result.add(_item);
    }
    return _result;
  }

  // Blocking read on the calling thread. The finally block closes the cursor and returns the
  // statement to Room's pool even if reading throws, so the statement must not be used after this
  // call.
  private List<Message> queryMessages(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      return readMessages(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads every row and keeps the first; returns null when nothing matched. With the LIMIT 1
  // queries there is at most one row, but getMessageByExternalId can match several and gets the
  // first in cursor order.
  private Message queryFirstMessage(RoomSQLiteQuery _statement) {
    final List<Message> _list = queryMessages(_statement);
    return _list.isEmpty() ? null : _list.get(0);
  }

  // Reads column 0 of the first row; returns null when there is no row or the value is NULL.
  // release is false for flowableOfInt, whose statement is run again on each change and released
  // only in finalize.
  private Integer queryInt(RoomSQLiteQuery _statement, boolean release) {
    final Cursor _cursor = __db.query(_statement);
    try {
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        return _cursor.getInt(0);
      }
      return null;
    } finally {
      _cursor.close();
      if (release) {
        _statement.release();
      }
    }
  }

  // The callable runs once per subscription and can run many times, so it leaves the statement
  // bound and only closes its cursor. The statement goes back to the pool in finalize, once the
  // callable is garbage collected.
  private Single<List<Message>> singleOfMessages(final RoomSQLiteQuery _statement) {
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          return readMessages(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Follows the same statement lifetime as singleOfMessages; a null return from the callable makes
  // the Maybe complete empty instead of emitting.
  private Maybe<Message> maybeOfMessage(final RoomSQLiteQuery _statement) {
    return Maybe.fromCallable(new Callable<Message>() {
      @Override
      public Message call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final List<Message> _list = readMessages(_cursor);
          return _list.isEmpty() ? null : _list.get(0);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The tables array must name every table the SQL reads, or changes to a missing table will not
  // trigger a new count. A null from queryInt becomes EmptyResultSetException, which reaches
  // subscribers as an error.
  private Flowable<Integer> flowableOfInt(final RoomSQLiteQuery _statement, final String[] tables) {
    return RxRoom.createFlowable(__db, tables, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Integer _result = queryInt(_statement, false);
        if (_result == null) {
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        }
        return _result;
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Binds one value per placeholder from _startIndex upward, and a null element binds NULL. For
  // example, start 2 with [0, 2] binds 0 at 2 and 2 at 3.
  private void bindInts(RoomSQLiteQuery _statement, int _startIndex, List<Integer> values) {
    int _argIndex = _startIndex;
    for (Integer _item : values) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
  }

  // Long version of bindInts, with the same position and null rules.
  private void bindLongs(RoomSQLiteQuery _statement, int _startIndex, List<Long> values) {
    int _argIndex = _startIndex;
    for (Long _item : values) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
  }

  // Binds args to positions 1, 2 and so on in the order given, so callers must pass them in the
  // SQL's placeholder order. If setTransactionSuccessful is not reached, endTransaction rolls
  // back. The release in finally lets the shared statement be acquired again.
  private void runShared(SharedSQLiteStatement shared, long... args) {
    final SupportSQLiteStatement _stmt = shared.acquire();
    __db.beginTransaction();
    try {
      for (int _i = 0; _i < args.length; _i++) {
        _stmt.bindLong(_i + 1, args[_i]);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      shared.release(_stmt);
    }
  }

  // Same as runShared with one argument, but returns executeUpdateDelete's count of changed rows.
  private int runSharedCount(SharedSQLiteStatement shared, long arg) {
    final SupportSQLiteStatement _stmt = shared.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, arg);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      shared.release(_stmt);
    }
  }

  @Override
  public long insertMessage(final Message message) {
    // insertAndReturnId gives the new rowid, or -1 when OR IGNORE skipped the row; in both cases
    // the transaction commits, since no exception was thrown.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfMessage.insertAndReturnId(message);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteMessages(final List<Message> messages) {
    // handleMultiple runs the delete once per element and sums the changed rows, so only ids that
    // existed are counted; the deletes commit or roll back together.
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __deletionAdapterOfMessage.handleMultiple(messages);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateMessages(final List<Message> message) {
    // If one update aborts on a conflict, the exception skips setTransactionSuccessful, so the
    // updates already made for earlier list elements roll back too.
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfMessage.handleMultiple(message);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int markReadChat(final long chatId) {
    return runSharedCount(__preparedStmtOfMarkReadChat, chatId);
  }

  @Override
  public void deleteMessagesForChat(final long id, final int type) {
    // Arguments are passed as type then id to match chatType = ? AND chatId = ?; the int type
    // widens to long.
    runShared(__preparedStmtOfDeleteMessagesForChat, type, id);
  }

  @Override
  public int deleteAllMessagesForRoom(final long id) {
    return runSharedCount(__preparedStmtOfDeleteAllMessagesForRoom, id);
  }

  @Override
  public void markRead(final List<Long> messageIds) {
    // The SQL is built on each call because the IN list needs one placeholder per id; three ids
    // give IN (?,?,?). The statement is compiled here and not shared.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE messages SET read = 1 WHERE id in (");
    StringUtil.appendPlaceholders(_stringBuilder, messageIds.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Long _item : messageIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<Message>> getAllMessagesForChat(final long chatId) {
    // Matches chatId alone, so messages of every chatType with that id are returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT * \n        FROM messages \n        WHERE chatId = ? ", 1);
    _statement.bindLong(1, chatId);
    return singleOfMessages(_statement);
  }

  @Override
  public Message getMessageByExternalId(final String externalId) {
    // IS rather than = lets a null externalId match rows whose externalId is NULL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE externalId IS ?", 1);
    if (externalId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, externalId);
    }
    return queryFirstMessage(_statement);
  }

  @Override
  public Maybe<Message> getMessageById(final long id) {
    // The Maybe completes empty when no row has this id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE id IS ?", 1);
    _statement.bindLong(1, id);
    return maybeOfMessage(_statement);
  }

  @Override
  public int getCountOfUnreadMessages() {
    // A null from queryInt is mapped to 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT COUNT(*) \n        FROM messages \n        WHERE status IN (10, 20) \n          AND read != 1", 0);
    final Integer _result = queryInt(_statement, true);
    return _result != null ? _result : 0;
  }

  @Override
  public int getNumberOfUnreadMessagesForConversation(final long conversationId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT COUNT(*) \n        FROM messages \n        WHERE status IN (10, 20) \n          AND read != 1\n          AND chatId = ?", 1);
    _statement.bindLong(1, conversationId);
    final Integer _result = queryInt(_statement, true);
    return _result != null ? _result : 0;
  }

  @Override
  public Message getLastMessageForConversation(final long conversationId) {
    // The newest message is picked by modificationTime, not creationTime; the result is null when
    // no message passes the status filter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT * \n        FROM messages \n        WHERE chatId = ? \n          AND status NOT IN (1, 20) \n        ORDER BY modificationTime DESC \n        LIMIT 1\n        ", 1);
    _statement.bindLong(1, conversationId);
    return queryFirstMessage(_statement);
  }

  @Override
  public Flowable<Integer> getFlowableMessageCountBy(final String chatKey, final List<Integer> readState) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The subquery takes the room with the highest id for chatKey. If no room matches, chatId =
    // NULL matches nothing and the count is 0.
    _stringBuilder.append("SELECT COUNT(*) FROM messages WHERE messages.chatId = (SELECT rooms.id FROM rooms WHERE rooms.chatKey = ? ORDER BY rooms.id DESC LIMIT 1) AND messages.read IN (");
    StringUtil.appendPlaceholders(_stringBuilder, readState.size());
    _stringBuilder.append(")");
    // The first placeholder is chatKey and the rest are the read states, so readState [0, 2] gives
    // 3 arguments, with the states at positions 2 and 3.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + readState.size());
    if (chatKey == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, chatKey);
    }
    bindInts(_statement, 2, readState);
    return flowableOfInt(_statement, new String[]{"messages", "rooms"});
  }

  @Override
  public Flowable<Integer> getThreadCountBy(final int chatType, final List<Integer> readStates) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // COUNT(DISTINCT rooms.id) counts rooms, not messages: a room with five matching messages adds
    // 1.
    _stringBuilder.append("SELECT COUNT(DISTINCT(rooms.id)) FROM rooms JOIN messages ON rooms.id = messages.chatId WHERE rooms.type = ? AND messages.read IN (");
    StringUtil.appendPlaceholders(_stringBuilder, readStates.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + readStates.size());
    _statement.bindLong(1, chatType);
    bindInts(_statement, 2, readStates);
    return flowableOfInt(_statement, new String[]{"rooms", "messages"});
  }

  @Override
  public Single<List<Message>> getMessagesWithIds(final List<Long> messageIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM messages WHERE id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, messageIds.size());
    _stringBuilder.append(")");
    // One placeholder per id: ids [4, 9] give IN (?,?), with 4 bound at 1 and 9 at 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), messageIds.size());
    bindLongs(_statement, 1, messageIds);
    return singleOfMessages(_statement);
  }

  @Override
  public Single<List<Message>> getNMessageWithOffsetForChat(final long id, final int type, final int offset, final int limit) {
    // Limit is bound before offset to follow the SQL, even though the parameters are declared as
    // offset, limit. Offset 20 with limit 10 gives the 21st to 30th newest messages.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE chatType = ? AND chatId = ? ORDER BY modificationTime DESC LIMIT ? OFFSET ?", 4);
    _statement.bindLong(1, type);
    _statement.bindLong(2, id);
    _statement.bindLong(3, limit);
    _statement.bindLong(4, offset);
    return singleOfMessages(_statement);
  }

  @Override
  public Maybe<Message> getLastMessageForChat(final long id, final int type) {
    // Like getLastMessageForConversation, but this one also requires chatType and returns a Maybe.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE chatType = ? AND chatId = ? AND status NOT IN (1, 20) ORDER BY modificationTime DESC LIMIT 1", 2);
    _statement.bindLong(1, type);
    _statement.bindLong(2, id);
    return maybeOfMessage(_statement);
  }

  @Override
  public Maybe<Message> getLastNotLocalMessageForChatRoom(final long id, final int type, final int status) {
    // Leaves out only messages whose status equals the caller's status.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE chatType = ? AND chatId = ? AND status != ? ORDER BY modificationTime DESC LIMIT 1", 3);
    _statement.bindLong(1, type);
    _statement.bindLong(2, id);
    _statement.bindLong(3, status);
    return maybeOfMessage(_statement);
  }

  @Override
  public Maybe<Message> getLastMessageForRoom(final long id) {
    // Matches any chatType and, unlike getLastMessageForChat, leaves out only status 20.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE status != 20 AND chatId = ? ORDER BY modificationTime DESC LIMIT 1", 1);
    _statement.bindLong(1, id);
    return maybeOfMessage(_statement);
  }
}
