/*
 * Stores chat rooms in the SQLite table rooms and reads rooms and messages back through Room,
 * using the one RoomDatabase given to the constructor. Writes go through three entity adapters and
 * one shared UPDATE statement, and each runs inside a transaction that commits only if the
 * statement finishes. Reads either run at once on the caller's thread and return an object or a
 * list, or are wrapped in RxJava Single or Flowable sources that run their query when subscribed;
 * the Flowable ones run it again whenever Room reports that the rooms table changed. ChatRoom
 * fields pass through one shared ChatRoomTypeConverters instance in both directions, and Message
 * fields pass through ChatTypeConverters and MessageTypeConverters. Column order, bind indices and
 * constructor argument order must therefore stay in step across every copy of the mapping code.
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

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomPassword;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomTypeConverters;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.roomdb.entities.ChatTypeConverters;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState;
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters;
import com.lanvino.common.controller.im.v2.Jid;
import com.lanvino.common.util.im.ParticipantsSet;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements ChatRoomDao with four copies of the 24-column ChatRoom read mapping and four copies
 * of the 10-column Message read mapping. Adding or renaming a rooms column means changing the
 * insert SQL, both bind methods, the update SQL and every ChatRoom reader below, or rows will be
 * misread or the index lookups will throw.
 */
public final class ChatRoomDao_Impl implements ChatRoomDao {
  /**
   * Every query, transaction and adapter in this class uses this database, so they all share its
   * connection handling and its change notifications.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by insertRoom; its statement text uses INSERT OR
   * REPLACE, so inserting a room whose key already exists replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<ChatRoom> __insertionAdapterOfChatRoom;

  /**
   * Converts Jid, participant sets, password, state, notification level and anonymous mode to
   * column text and back. The same instance serves the write binds and the read mappings, so both
   * directions must agree on the text format.
   */
  private final ChatRoomTypeConverters __chatRoomTypeConverters = new ChatRoomTypeConverters();

  /**
   * Turns the integer chatType column of messages into a ChatType on read, and turns a ChatType
   * into its integer id when binding a query argument.
   */
  private final ChatTypeConverters __chatTypeConverters = new ChatTypeConverters();

  /**
   * Turns the integer read column of messages into a MessageReadState on every Message read in
   * this class.
   */
  private final MessageTypeConverters __messageTypeConverters = new MessageTypeConverters();

  /**
   * Used only by deleteRoom; its bind reads nothing but the room id, so other fields of the passed
   * ChatRoom have no effect.
   */
  private final EntityDeletionOrUpdateAdapter<ChatRoom> __deletionAdapterOfChatRoom;

  /**
   * Used only by updateChatRoom; it rewrites every column of the row whose id matches the passed
   * room.
   */
  private final EntityDeletionOrUpdateAdapter<ChatRoom> __updateAdapterOfChatRoom;

  /**
   * One reusable UPDATE that sets only modTime, so updateChatTime avoids rebinding all 24 columns
   * just to move a room in the modTime ordering.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateChatTime;

  /**
   * Only builds the adapter and statement objects; no SQL runs here. Each anonymous class keeps a
   * reference to __db and to the converter fields, which are already set because field
   * initialisers run before this body.
   */
  public ChatRoomDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatRoom = new EntityInsertionAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 24 map in order to the column list, so bind() must use the same
        // indices. nullif(?, 0) stores NULL instead of 0 for the id: an id of 0 becomes NULL,
        // while an id of 42 is stored as 42.
        return "INSERT OR REPLACE INTO `rooms`(`id`,`type`,`chatKey`,`jid`,`name`,`description`,`owners`,`members`,`invited`,`password`,`color`,`accountId`,`publicRoom`,`modTime`,`creationTime`,`state`,`joinTime`,`topic`,`notificationsLevel`,`isOpen`,`isModerated`,`isPersistent`,`roomCreator`,`anonymousMode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        // Index 1 feeds nullif, so a ChatRoom built with id 0 reaches the table with a NULL id,
        // and any other id is written as given.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        final String _tmp;
        // chatKey and jid both go through the same toString converter; a null result binds SQL
        // NULL instead of a string, which getRoomByRoomKey can still match with IS.
        _tmp = __chatRoomTypeConverters.toString(value.getChatKey());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __chatRoomTypeConverters.toString(value.getJid());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        // Plain nullable strings are bound directly, with NULL standing in for a Java null; the
        // same pattern repeats for description, accountId, topic and roomCreator.
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        final String _tmp_2;
        // Each participant set (owners, members, invited) is flattened into one text column by
        // toParticipantsString and rebuilt by toParticipantsSet on read.
        _tmp_2 = __chatRoomTypeConverters.toParticipantsString(value.getOwners());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __chatRoomTypeConverters.toParticipantsString(value.getMembers());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __chatRoomTypeConverters.toParticipantsString(value.getInvited());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_4);
        }
        final String _tmp_5;
        // The password goes through toEncryptedPassword here and comes back through
        // toPlainPassword on read, so the stored text is whatever the first converter returns and
        // only the second can turn it back.
        _tmp_5 = __chatRoomTypeConverters.toEncryptedPassword(value.getPassword());
        if (_tmp_5 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_5);
        }
        // The int color is widened to long for binding and read back with getInt, so any int value
        // survives the round trip.
        stmt.bindLong(11, value.getColor());
        if (value.getAccountId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAccountId());
        }
        final int _tmp_6;
        // Booleans are stored as 1 or 0 because SQLite has no boolean type; readers treat any
        // nonzero value as true.
        _tmp_6 = value.getPublicRoom() ? 1 : 0;
        stmt.bindLong(13, _tmp_6);
        stmt.bindLong(14, value.getModTime());
        stmt.bindLong(15, value.getCreationTime());
        final String _tmp_7;
        // State, notification level and anonymous mode are stored as text from their converters,
        // with NULL allowed when a converter returns null.
        _tmp_7 = __chatRoomTypeConverters.toStateString(value.getState());
        if (_tmp_7 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_7);
        }
        stmt.bindLong(17, value.getJoinTime());
        if (value.getTopic() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTopic());
        }
        final String _tmp_8;
        _tmp_8 = __chatRoomTypeConverters.toChatRoomNotificationLevelString(value.getNotificationsLevel());
        if (_tmp_8 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_8);
        }
        final int _tmp_9;
        // The open, moderated and persistent flags use the same 1/0 encoding as publicRoom, at
        // indices 20 to 22.
        _tmp_9 = value.getOpen() ? 1 : 0;
        stmt.bindLong(20, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.getModerated() ? 1 : 0;
        stmt.bindLong(21, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.getPersistent() ? 1 : 0;
        stmt.bindLong(22, _tmp_11);
        if (value.getRoomCreator() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getRoomCreator());
        }
        final String _tmp_12;
        _tmp_12 = __chatRoomTypeConverters.toChatRoomAnonymousModeString(value.getAnonymousMode());
        if (_tmp_12 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_12);
        }
      }
    };
    // Deletes by id alone. handle() returns the number of rows removed, which deleteRoom passes
    // back to its caller.
    this.__deletionAdapterOfChatRoom = new EntityDeletionOrUpdateAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `rooms` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        // Only the primary key is bound, so a room object with stale fields still deletes the row
        // that has its id.
        stmt.bindLong(1, value.getId());
      }
    };
    // Rewrites a whole row. Its bind repeats the insert bind for indices 1 to 24 and adds the
    // WHERE id at index 25.
    this.__updateAdapterOfChatRoom = new EntityDeletionOrUpdateAdapter<ChatRoom>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops this one statement on a constraint violation and undoes its
        // changes, so updateChatRoom's transaction then rolls back. There are 25 placeholders: 24
        // for SET and one for WHERE.
        return "UPDATE OR ABORT `rooms` SET `id` = ?,`type` = ?,`chatKey` = ?,`jid` = ?,`name` = ?,`description` = ?,`owners` = ?,`members` = ?,`invited` = ?,`password` = ?,`color` = ?,`accountId` = ?,`publicRoom` = ?,`modTime` = ?,`creationTime` = ?,`state` = ?,`joinTime` = ?,`topic` = ?,`notificationsLevel` = ?,`isOpen` = ?,`isModerated` = ?,`isPersistent` = ?,`roomCreator` = ?,`anonymousMode` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRoom value) {
        // The SET id at index 1 gets the same value as the WHERE id at index 25, so the id column
        // is rewritten with its current value and never changes.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        final String _tmp;
        _tmp = __chatRoomTypeConverters.toString(value.getChatKey());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __chatRoomTypeConverters.toString(value.getJid());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        final String _tmp_2;
        _tmp_2 = __chatRoomTypeConverters.toParticipantsString(value.getOwners());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __chatRoomTypeConverters.toParticipantsString(value.getMembers());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __chatRoomTypeConverters.toParticipantsString(value.getInvited());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = __chatRoomTypeConverters.toEncryptedPassword(value.getPassword());
        if (_tmp_5 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_5);
        }
        stmt.bindLong(11, value.getColor());
        if (value.getAccountId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getAccountId());
        }
        final int _tmp_6;
        _tmp_6 = value.getPublicRoom() ? 1 : 0;
        stmt.bindLong(13, _tmp_6);
        stmt.bindLong(14, value.getModTime());
        stmt.bindLong(15, value.getCreationTime());
        final String _tmp_7;
        _tmp_7 = __chatRoomTypeConverters.toStateString(value.getState());
        if (_tmp_7 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_7);
        }
        stmt.bindLong(17, value.getJoinTime());
        if (value.getTopic() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTopic());
        }
        final String _tmp_8;
        _tmp_8 = __chatRoomTypeConverters.toChatRoomNotificationLevelString(value.getNotificationsLevel());
        if (_tmp_8 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_8);
        }
        final int _tmp_9;
        _tmp_9 = value.getOpen() ? 1 : 0;
        stmt.bindLong(20, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.getModerated() ? 1 : 0;
        stmt.bindLong(21, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.getPersistent() ? 1 : 0;
        stmt.bindLong(22, _tmp_11);
        if (value.getRoomCreator() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getRoomCreator());
        }
        final String _tmp_12;
        _tmp_12 = __chatRoomTypeConverters.toChatRoomAnonymousModeString(value.getAnonymousMode());
        if (_tmp_12 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_12);
        }
        // Selects the row to update. If no row has this id, the UPDATE matches nothing and
        // updateChatRoom returns normally with no change.
        stmt.bindLong(25, value.getId());
      }
    };
    // SharedSQLiteStatement hands out one compiled statement for reuse; acquire and release must
    // be paired in updateChatTime so that later calls can reuse it.
    this.__preparedStmtOfUpdateChatTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new modTime and placeholder 2 is the room id; updateChatTime binds
        // them in that order.
        final String _query = "UPDATE rooms SET modTime = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertRoom(final ChatRoom room) {
    // Wraps the single insert in a transaction so the write commits only after
    // setTransactionSuccessful; an exception skips that call and endTransaction rolls back.
    __db.beginTransaction();
    try {
      // Returns the row id from executing the INSERT; with the nullif on id this is the id SQLite
      // assigned when the room had id 0.
      long _result = __insertionAdapterOfChatRoom.insertAndReturnId(room);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Commits if the transaction was marked successful, otherwise rolls back; it runs in finally
      // so the transaction is always closed, even when the insert throws.
      __db.endTransaction();
    }
  }

  @Override
  public int deleteRoom(final ChatRoom room) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // The total is the affected-row count, so the caller gets 0 when no room had that id and 1
      // when one was removed.
      _total += __deletionAdapterOfChatRoom.handle(room);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChatRoom(final ChatRoom chatRoom) {
    __db.beginTransaction();
    try {
      // The affected-row count from handle() is discarded, so callers cannot tell whether any row
      // matched.
      __updateAdapterOfChatRoom.handle(chatRoom);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChatTime(final long sentTime, final long roomId) {
    // The statement is acquired before the transaction starts and released only after it ends, so
    // the same compiled statement is never handed out twice at once.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChatTime.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Binds sentTime as the new modTime; getAllRooms sorts on this column, so a higher value
      // moves the room to the front of that list.
      _stmt.bindLong(_argIndex, sentTime);
      _argIndex = 2;
      // Binds the room id into the WHERE clause; an id with no row updates nothing and raises no
      // error.
      _stmt.bindLong(_argIndex, roomId);
      // Runs the UPDATE; its affected-row count is ignored, and the write becomes permanent only
      // when the transaction is committed below.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Hands the statement back after endTransaction, inside finally, so a failed update still
      // frees it for the next call.
      __preparedStmtOfUpdateChatTime.release(_stmt);
    }
  }

  /**
   * Builds the IN list at call time because its length depends on types; the query itself runs
   * only when the returned Single is subscribed.
   */
  @Override
  public Single<List<ChatRoom>> getAllRooms(final List<Integer> types) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // For types [1, 2] the finished text is SELECT * FROM rooms WHERE type IN (?,?) ORDER BY
    // modTime DESC, with the two values bound at indices 1 and 2. An empty list gives IN (), which
    // SQLite treats as matching nothing, so the result is an empty list.
    _stringBuilder.append("SELECT * FROM rooms WHERE type IN (");
    final int _inputSize = types.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY modTime DESC");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size because the IN placeholders are the query's only
    // parameters.
    final int _argCount = 0 + _inputSize;
    // The pooled query is bound here and kept until the callable below is finalized, so every
    // subscription reruns the same SQL with the same arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds each type in list order starting at index 1. A null element binds NULL, which never
    // equals any value in an IN test, so it adds no rooms.
    for (Integer _item : types) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Nothing is read until subscription; the query then runs on the subscribing thread, and a
    // second subscription runs it again and returns a fresh list.
    return Single.fromCallable(new Callable<List<ChatRoom>>() {
      @Override
      public List<ChatRoom> call() throws Exception {
        // Each run opens a new cursor over the same bound statement; the cursor, not the
        // statement, is closed when the run ends.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per run; getColumnIndexOrThrow throws if
          // the table lacks a column, failing the Single rather than returning partial rows.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
          final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
          final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
          final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfPublicRoom = _cursor.getColumnIndexOrThrow("publicRoom");
          final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfJoinTime = _cursor.getColumnIndexOrThrow("joinTime");
          final int _cursorIndexOfTopic = _cursor.getColumnIndexOrThrow("topic");
          final int _cursorIndexOfNotificationsLevel = _cursor.getColumnIndexOrThrow("notificationsLevel");
          final int _cursorIndexOfOpen = _cursor.getColumnIndexOrThrow("isOpen");
          final int _cursorIndexOfModerated = _cursor.getColumnIndexOrThrow("isModerated");
          final int _cursorIndexOfPersistent = _cursor.getColumnIndexOrThrow("isPersistent");
          final int _cursorIndexOfRoomCreator = _cursor.getColumnIndexOrThrow("roomCreator");
          final int _cursorIndexOfAnonymousMode = _cursor.getColumnIndexOrThrow("anonymousMode");
          // Presizing with getCount avoids list regrowth; the loop still appends one ChatRoom per
          // row, in modTime descending order.
          final List<ChatRoom> _result = new ArrayList<ChatRoom>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatRoom _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpType;
            _tmpType = _cursor.getLong(_cursorIndexOfType);
            final Jid _tmpChatKey;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfChatKey);
            // chatKey and jid text both go back through toJid, so whatever toString wrote can be
            // read as a Jid again; a NULL column reaches the converter as a null string.
            _tmpChatKey = __chatRoomTypeConverters.toJid(_tmp);
            final Jid _tmpJid;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfJid);
            _tmpJid = __chatRoomTypeConverters.toJid(_tmp_1);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final ParticipantsSet _tmpOwners;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfOwners);
            _tmpOwners = __chatRoomTypeConverters.toParticipantsSet(_tmp_2);
            final ParticipantsSet _tmpMembers;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfMembers);
            _tmpMembers = __chatRoomTypeConverters.toParticipantsSet(_tmp_3);
            final ParticipantsSet _tmpInvited;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfInvited);
            _tmpInvited = __chatRoomTypeConverters.toParticipantsSet(_tmp_4);
            final ChatRoomPassword _tmpPassword;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfPassword);
            // toPlainPassword is the read-side partner of toEncryptedPassword used in the binds
            // above.
            _tmpPassword = __chatRoomTypeConverters.toPlainPassword(_tmp_5);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            final boolean _tmpPublicRoom;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfPublicRoom);
            // Any nonzero integer counts as true, so a stored 1 reads as true and 0 as false.
            _tmpPublicRoom = _tmp_6 != 0;
            final long _tmpModTime;
            _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
            final long _tmpCreationTime;
            _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
            final ChatRoomState _tmpState;
            final String _tmp_7;
            _tmp_7 = _cursor.getString(_cursorIndexOfState);
            _tmpState = __chatRoomTypeConverters.toChatRoomState(_tmp_7);
            final long _tmpJoinTime;
            _tmpJoinTime = _cursor.getLong(_cursorIndexOfJoinTime);
            final String _tmpTopic;
            _tmpTopic = _cursor.getString(_cursorIndexOfTopic);
            final ChatRoomNotificationLevel _tmpNotificationsLevel;
            final String _tmp_8;
            _tmp_8 = _cursor.getString(_cursorIndexOfNotificationsLevel);
            _tmpNotificationsLevel = __chatRoomTypeConverters.toChatRoomNotificationsLevel(_tmp_8);
            final boolean _tmpOpen;
            final int _tmp_9;
            _tmp_9 = _cursor.getInt(_cursorIndexOfOpen);
            _tmpOpen = _tmp_9 != 0;
            final boolean _tmpModerated;
            final int _tmp_10;
            _tmp_10 = _cursor.getInt(_cursorIndexOfModerated);
            _tmpModerated = _tmp_10 != 0;
            final boolean _tmpPersistent;
            final int _tmp_11;
            _tmp_11 = _cursor.getInt(_cursorIndexOfPersistent);
            _tmpPersistent = _tmp_11 != 0;
            final String _tmpRoomCreator;
            _tmpRoomCreator = _cursor.getString(_cursorIndexOfRoomCreator);
            final ChatRoomAnonymousMode _tmpAnonymousMode;
            final String _tmp_12;
            _tmp_12 = _cursor.getString(_cursorIndexOfAnonymousMode);
            _tmpAnonymousMode = __chatRoomTypeConverters.toChatRoomAnonymousMode(_tmp_12);
            // Arguments must follow ChatRoom's constructor order; it matches the column order of
            // the insert statement.
            _item_1 = new ChatRoom(_tmpId,_tmpType,_tmpChatKey,_tmpJid,_tmpName,_tmpDescription,_tmpOwners,_tmpMembers,_tmpInvited,_tmpPassword,_tmpColor,_tmpAccountId,_tmpPublicRoom,_tmpModTime,_tmpCreationTime,_tmpState,_tmpJoinTime,_tmpTopic,_tmpNotificationsLevel,_tmpOpen,_tmpModerated,_tmpPersistent,_tmpRoomCreator,_tmpAnonymousMode);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // Closing in finally releases the cursor even when a converter or column lookup throws;
          // the statement is released separately in finalize.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query only when the callable is garbage-collected, because each
        // subscription reuses the bound statement.
        _statement.release();
      }
    });
  }

  @Override
  public ChatRoom getRoom(final long id) {
    // IS behaves like = for a bound long, so this matches the single row with that id.
    final String _sql = "SELECT * FROM rooms WHERE id IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Runs immediately on the calling thread, unlike the Single and Flowable methods, which wait
    // for subscription.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
      final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
      final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
      final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfPublicRoom = _cursor.getColumnIndexOrThrow("publicRoom");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfJoinTime = _cursor.getColumnIndexOrThrow("joinTime");
      final int _cursorIndexOfTopic = _cursor.getColumnIndexOrThrow("topic");
      final int _cursorIndexOfNotificationsLevel = _cursor.getColumnIndexOrThrow("notificationsLevel");
      final int _cursorIndexOfOpen = _cursor.getColumnIndexOrThrow("isOpen");
      final int _cursorIndexOfModerated = _cursor.getColumnIndexOrThrow("isModerated");
      final int _cursorIndexOfPersistent = _cursor.getColumnIndexOrThrow("isPersistent");
      final int _cursorIndexOfRoomCreator = _cursor.getColumnIndexOrThrow("roomCreator");
      final int _cursorIndexOfAnonymousMode = _cursor.getColumnIndexOrThrow("anonymousMode");
      final ChatRoom _result;
      // Only the first row is mapped; when no row matches, the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpType;
        _tmpType = _cursor.getLong(_cursorIndexOfType);
        final Jid _tmpChatKey;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfChatKey);
        _tmpChatKey = __chatRoomTypeConverters.toJid(_tmp);
        final Jid _tmpJid;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfJid);
        _tmpJid = __chatRoomTypeConverters.toJid(_tmp_1);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final ParticipantsSet _tmpOwners;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfOwners);
        _tmpOwners = __chatRoomTypeConverters.toParticipantsSet(_tmp_2);
        final ParticipantsSet _tmpMembers;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfMembers);
        _tmpMembers = __chatRoomTypeConverters.toParticipantsSet(_tmp_3);
        final ParticipantsSet _tmpInvited;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfInvited);
        _tmpInvited = __chatRoomTypeConverters.toParticipantsSet(_tmp_4);
        final ChatRoomPassword _tmpPassword;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfPassword);
        _tmpPassword = __chatRoomTypeConverters.toPlainPassword(_tmp_5);
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        final boolean _tmpPublicRoom;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfPublicRoom);
        _tmpPublicRoom = _tmp_6 != 0;
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        final ChatRoomState _tmpState;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfState);
        _tmpState = __chatRoomTypeConverters.toChatRoomState(_tmp_7);
        final long _tmpJoinTime;
        _tmpJoinTime = _cursor.getLong(_cursorIndexOfJoinTime);
        final String _tmpTopic;
        _tmpTopic = _cursor.getString(_cursorIndexOfTopic);
        final ChatRoomNotificationLevel _tmpNotificationsLevel;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfNotificationsLevel);
        _tmpNotificationsLevel = __chatRoomTypeConverters.toChatRoomNotificationsLevel(_tmp_8);
        final boolean _tmpOpen;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfOpen);
        _tmpOpen = _tmp_9 != 0;
        final boolean _tmpModerated;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfModerated);
        _tmpModerated = _tmp_10 != 0;
        final boolean _tmpPersistent;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfPersistent);
        _tmpPersistent = _tmp_11 != 0;
        final String _tmpRoomCreator;
        _tmpRoomCreator = _cursor.getString(_cursorIndexOfRoomCreator);
        final ChatRoomAnonymousMode _tmpAnonymousMode;
        final String _tmp_12;
        _tmp_12 = _cursor.getString(_cursorIndexOfAnonymousMode);
        _tmpAnonymousMode = __chatRoomTypeConverters.toChatRoomAnonymousMode(_tmp_12);
        _result = new ChatRoom(_tmpId,_tmpType,_tmpChatKey,_tmpJid,_tmpName,_tmpDescription,_tmpOwners,_tmpMembers,_tmpInvited,_tmpPassword,_tmpColor,_tmpAccountId,_tmpPublicRoom,_tmpModTime,_tmpCreationTime,_tmpState,_tmpJoinTime,_tmpTopic,_tmpNotificationsLevel,_tmpOpen,_tmpModerated,_tmpPersistent,_tmpRoomCreator,_tmpAnonymousMode);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both the cursor and the pooled statement are released here, because this method never
      // hands the statement to a deferred callable.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flowable<Integer> getRoomExistsFlowable(final long roomId) {
    // COUNT(*) always yields exactly one row, so the emitted value is 0 when the room is absent
    // and the number of matching rows otherwise.
    final String _sql = "\n        SELECT COUNT(*) \n        FROM rooms \n        WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, roomId);
    // RxRoom watches the rooms table and reruns the callable after each change to it, so
    // subscribers get a fresh count whenever any room is inserted, updated or deleted, not only
    // this one.
    return RxRoom.createFlowable(__db, new String[]{"rooms"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // COUNT never returns NULL, so in practice this branch and the empty-cursor branch
            // below are not reached and an integer is always produced.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As with the other deferred queries, the bound statement lives as long as the callable so
        // that every re-run can reuse it.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<ChatRoom>> getRoomsByName(final String name) {
    // Uses = rather than IS, so a null name binds NULL and matches no rows, even rooms whose name
    // is NULL.
    final String _sql = "\n        SELECT * \n        FROM rooms \n        WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // Emits the full matching list again after every change to the rooms table, including changes
    // to rooms with other names.
    return RxRoom.createFlowable(__db, new String[]{"rooms"}, new Callable<List<ChatRoom>>() {
      @Override
      public List<ChatRoom> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
          final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
          final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
          final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfPublicRoom = _cursor.getColumnIndexOrThrow("publicRoom");
          final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfJoinTime = _cursor.getColumnIndexOrThrow("joinTime");
          final int _cursorIndexOfTopic = _cursor.getColumnIndexOrThrow("topic");
          final int _cursorIndexOfNotificationsLevel = _cursor.getColumnIndexOrThrow("notificationsLevel");
          final int _cursorIndexOfOpen = _cursor.getColumnIndexOrThrow("isOpen");
          final int _cursorIndexOfModerated = _cursor.getColumnIndexOrThrow("isModerated");
          final int _cursorIndexOfPersistent = _cursor.getColumnIndexOrThrow("isPersistent");
          final int _cursorIndexOfRoomCreator = _cursor.getColumnIndexOrThrow("roomCreator");
          final int _cursorIndexOfAnonymousMode = _cursor.getColumnIndexOrThrow("anonymousMode");
          // Rows come in whatever order SQLite returns them, since this query has no ORDER BY.
          final List<ChatRoom> _result = new ArrayList<ChatRoom>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatRoom _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpType;
            _tmpType = _cursor.getLong(_cursorIndexOfType);
            final Jid _tmpChatKey;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfChatKey);
            _tmpChatKey = __chatRoomTypeConverters.toJid(_tmp);
            final Jid _tmpJid;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfJid);
            _tmpJid = __chatRoomTypeConverters.toJid(_tmp_1);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final ParticipantsSet _tmpOwners;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfOwners);
            _tmpOwners = __chatRoomTypeConverters.toParticipantsSet(_tmp_2);
            final ParticipantsSet _tmpMembers;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfMembers);
            _tmpMembers = __chatRoomTypeConverters.toParticipantsSet(_tmp_3);
            final ParticipantsSet _tmpInvited;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfInvited);
            _tmpInvited = __chatRoomTypeConverters.toParticipantsSet(_tmp_4);
            final ChatRoomPassword _tmpPassword;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfPassword);
            _tmpPassword = __chatRoomTypeConverters.toPlainPassword(_tmp_5);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpAccountId;
            _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
            final boolean _tmpPublicRoom;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfPublicRoom);
            _tmpPublicRoom = _tmp_6 != 0;
            final long _tmpModTime;
            _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
            final long _tmpCreationTime;
            _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
            final ChatRoomState _tmpState;
            final String _tmp_7;
            _tmp_7 = _cursor.getString(_cursorIndexOfState);
            _tmpState = __chatRoomTypeConverters.toChatRoomState(_tmp_7);
            final long _tmpJoinTime;
            _tmpJoinTime = _cursor.getLong(_cursorIndexOfJoinTime);
            final String _tmpTopic;
            _tmpTopic = _cursor.getString(_cursorIndexOfTopic);
            final ChatRoomNotificationLevel _tmpNotificationsLevel;
            final String _tmp_8;
            _tmp_8 = _cursor.getString(_cursorIndexOfNotificationsLevel);
            _tmpNotificationsLevel = __chatRoomTypeConverters.toChatRoomNotificationsLevel(_tmp_8);
            final boolean _tmpOpen;
            final int _tmp_9;
            _tmp_9 = _cursor.getInt(_cursorIndexOfOpen);
            _tmpOpen = _tmp_9 != 0;
            final boolean _tmpModerated;
            final int _tmp_10;
            _tmp_10 = _cursor.getInt(_cursorIndexOfModerated);
            _tmpModerated = _tmp_10 != 0;
            final boolean _tmpPersistent;
            final int _tmp_11;
            _tmp_11 = _cursor.getInt(_cursorIndexOfPersistent);
            _tmpPersistent = _tmp_11 != 0;
            final String _tmpRoomCreator;
            _tmpRoomCreator = _cursor.getString(_cursorIndexOfRoomCreator);
            final ChatRoomAnonymousMode _tmpAnonymousMode;
            final String _tmp_12;
            _tmp_12 = _cursor.getString(_cursorIndexOfAnonymousMode);
            _tmpAnonymousMode = __chatRoomTypeConverters.toChatRoomAnonymousMode(_tmp_12);
            _item = new ChatRoom(_tmpId,_tmpType,_tmpChatKey,_tmpJid,_tmpName,_tmpDescription,_tmpOwners,_tmpMembers,_tmpInvited,_tmpPassword,_tmpColor,_tmpAccountId,_tmpPublicRoom,_tmpModTime,_tmpCreationTime,_tmpState,_tmpJoinTime,_tmpTopic,_tmpNotificationsLevel,_tmpOpen,_tmpModerated,_tmpPersistent,_tmpRoomCreator,_tmpAnonymousMode);
            _result.add(_item);
          }
          return _result;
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

  @Override
  public Flowable<Integer> trackAllRoomChanges() {
    // The UNION with a bare SELECT 1 guarantees one row even when rooms is empty, and LIMIT 1
    // keeps just that one, so every emission is the value 1. The value carries no data; each
    // emission only signals that the rooms table changed.
    final String _sql = "\n        SELECT 1\n        FROM rooms\n        UNION SELECT 1\n        LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only the rooms table is observed, so each write to it triggers a new emission of 1.
    return RxRoom.createFlowable(__db, new String[]{"rooms"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          // The cursor always has its one row, so the result here is always 1 rather than null.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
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

  @Override
  public ChatRoom getRoomByRoomKey(final String roomKey) {
    // IS matches NULL to NULL, so a null roomKey finds a room stored with a NULL chatKey; with =
    // it would match nothing.
    final String _sql = "SELECT * FROM rooms WHERE chatKey IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The key is bound as raw text, so it must equal the exact string the toString converter wrote
    // for the room's chatKey.
    if (roomKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, roomKey);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfChatKey = _cursor.getColumnIndexOrThrow("chatKey");
      final int _cursorIndexOfJid = _cursor.getColumnIndexOrThrow("jid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfOwners = _cursor.getColumnIndexOrThrow("owners");
      final int _cursorIndexOfMembers = _cursor.getColumnIndexOrThrow("members");
      final int _cursorIndexOfInvited = _cursor.getColumnIndexOrThrow("invited");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfPublicRoom = _cursor.getColumnIndexOrThrow("publicRoom");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfCreationTime = _cursor.getColumnIndexOrThrow("creationTime");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfJoinTime = _cursor.getColumnIndexOrThrow("joinTime");
      final int _cursorIndexOfTopic = _cursor.getColumnIndexOrThrow("topic");
      final int _cursorIndexOfNotificationsLevel = _cursor.getColumnIndexOrThrow("notificationsLevel");
      final int _cursorIndexOfOpen = _cursor.getColumnIndexOrThrow("isOpen");
      final int _cursorIndexOfModerated = _cursor.getColumnIndexOrThrow("isModerated");
      final int _cursorIndexOfPersistent = _cursor.getColumnIndexOrThrow("isPersistent");
      final int _cursorIndexOfRoomCreator = _cursor.getColumnIndexOrThrow("roomCreator");
      final int _cursorIndexOfAnonymousMode = _cursor.getColumnIndexOrThrow("anonymousMode");
      final ChatRoom _result;
      // If several rooms share a chatKey, the one returned is whichever SQLite yields first, since
      // there is no ORDER BY.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpType;
        _tmpType = _cursor.getLong(_cursorIndexOfType);
        final Jid _tmpChatKey;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfChatKey);
        _tmpChatKey = __chatRoomTypeConverters.toJid(_tmp);
        final Jid _tmpJid;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfJid);
        _tmpJid = __chatRoomTypeConverters.toJid(_tmp_1);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final ParticipantsSet _tmpOwners;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfOwners);
        _tmpOwners = __chatRoomTypeConverters.toParticipantsSet(_tmp_2);
        final ParticipantsSet _tmpMembers;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfMembers);
        _tmpMembers = __chatRoomTypeConverters.toParticipantsSet(_tmp_3);
        final ParticipantsSet _tmpInvited;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfInvited);
        _tmpInvited = __chatRoomTypeConverters.toParticipantsSet(_tmp_4);
        final ChatRoomPassword _tmpPassword;
        final String _tmp_5;
        _tmp_5 = _cursor.getString(_cursorIndexOfPassword);
        _tmpPassword = __chatRoomTypeConverters.toPlainPassword(_tmp_5);
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        final boolean _tmpPublicRoom;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfPublicRoom);
        _tmpPublicRoom = _tmp_6 != 0;
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        final ChatRoomState _tmpState;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfState);
        _tmpState = __chatRoomTypeConverters.toChatRoomState(_tmp_7);
        final long _tmpJoinTime;
        _tmpJoinTime = _cursor.getLong(_cursorIndexOfJoinTime);
        final String _tmpTopic;
        _tmpTopic = _cursor.getString(_cursorIndexOfTopic);
        final ChatRoomNotificationLevel _tmpNotificationsLevel;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfNotificationsLevel);
        _tmpNotificationsLevel = __chatRoomTypeConverters.toChatRoomNotificationsLevel(_tmp_8);
        final boolean _tmpOpen;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfOpen);
        _tmpOpen = _tmp_9 != 0;
        final boolean _tmpModerated;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfModerated);
        _tmpModerated = _tmp_10 != 0;
        final boolean _tmpPersistent;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfPersistent);
        _tmpPersistent = _tmp_11 != 0;
        final String _tmpRoomCreator;
        _tmpRoomCreator = _cursor.getString(_cursorIndexOfRoomCreator);
        final ChatRoomAnonymousMode _tmpAnonymousMode;
        final String _tmp_12;
        _tmp_12 = _cursor.getString(_cursorIndexOfAnonymousMode);
        _tmpAnonymousMode = __chatRoomTypeConverters.toChatRoomAnonymousMode(_tmp_12);
        _result = new ChatRoom(_tmpId,_tmpType,_tmpChatKey,_tmpJid,_tmpName,_tmpDescription,_tmpOwners,_tmpMembers,_tmpInvited,_tmpPassword,_tmpColor,_tmpAccountId,_tmpPublicRoom,_tmpModTime,_tmpCreationTime,_tmpState,_tmpJoinTime,_tmpTopic,_tmpNotificationsLevel,_tmpOpen,_tmpModerated,_tmpPersistent,_tmpRoomCreator,_tmpAnonymousMode);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<Integer> getNumberOfUnreadMessagesForChatRoom(final long chatId) {
    // Counts rows whose status is 10, 12 or 20 and whose read value is not 1. A row with read NULL
    // is not counted, because NULL != 1 is not true; a row with read 2 is counted.
    final String _sql = "SELECT COUNT(status) FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    // The count runs on subscription and is emitted once; unlike the Flowable methods it does not
    // re-emit when messages change.
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          // COUNT always yields one non-null row, so a chat with no unread messages emits 0 rather
          // than this exception.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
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

  @Override
  public Single<List<Message>> getUnreadMessagesAllChatRooms() {
    // Same filter as the per-chat count but across every chatId, so the list size equals the sum
    // of the per-chat counts.
    final String _sql = "SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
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
          // One Message per row, in no particular order because there is no ORDER BY.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpChatId;
            _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            final ChatType _tmpChatType;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfChatType);
            // The stored integer is turned back into a ChatType by the same converter whose
            // toChatTypeId builds query arguments below.
            _tmpChatType = __chatTypeConverters.toChatType(_tmp);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final long _tmpCreationTime;
            _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            final MessageReadState _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            // The integer read column becomes a MessageReadState through the converter method
            // named toChatRoomState.
            _tmpRead = __messageTypeConverters.toChatRoomState(_tmp_1);
            final String _tmpRemoteAddress;
            _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
            // Arguments follow the Message constructor order: id, chatId, chatType, status, both
            // times, text, externalId, read state, remote address.
            _item = new Message(_tmpId,_tmpChatId,_tmpChatType,_tmpStatus,_tmpCreationTime,_tmpModificationTime,_tmpText,_tmpExternalId,_tmpRead,_tmpRemoteAddress);
            _result.add(_item);
          }
          return _result;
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

  @Override
  public Single<List<Message>> getUnreadNotSwipedMessagesForChatRooms() {
    // Narrower than the unread queries: status 10 or 20 only, chatType fixed at -10, and read
    // exactly 0. A message with read 2 is unread for getUnreadMessagesAllChatRooms but is left out
    // here.
    final String _sql = "SELECT * FROM messages WHERE status IN (10, 20) AND chatType = -10 AND read = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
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
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpChatId;
            _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            final ChatType _tmpChatType;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfChatType);
            _tmpChatType = __chatTypeConverters.toChatType(_tmp);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final long _tmpCreationTime;
            _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            final MessageReadState _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = __messageTypeConverters.toChatRoomState(_tmp_1);
            final String _tmpRemoteAddress;
            _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
            _item = new Message(_tmpId,_tmpChatId,_tmpChatType,_tmpStatus,_tmpCreationTime,_tmpModificationTime,_tmpText,_tmpExternalId,_tmpRead,_tmpRemoteAddress);
            _result.add(_item);
          }
          return _result;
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

  /**
   * Runs at once on the caller's thread, with the same status and read filters as the query above
   * but with the chat type supplied by the caller.
   */
  @Override
  public List<Message> getUnreadNotSwipedGroupChatMessages(final ChatType chatType) {
    final String _sql = "\nSELECT * \nFROM messages \nWHERE status IN (10, 20) \n  AND chatType = ? \n  AND read = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The ChatType is turned into its integer id before binding, so it must map to the same value
    // the chatType column holds.
    _statement.bindLong(_argIndex, __chatTypeConverters.toChatTypeId(chatType));
    final Cursor _cursor = __db.query(_statement);
    try {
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
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpChatId;
        _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
        final ChatType _tmpChatType;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfChatType);
        _tmpChatType = __chatTypeConverters.toChatType(_tmp_1);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final long _tmpCreationTime;
        _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
        final long _tmpModificationTime;
        _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        final MessageReadState _tmpRead;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRead);
        _tmpRead = __messageTypeConverters.toChatRoomState(_tmp_2);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _item = new Message(_tmpId,_tmpChatId,_tmpChatType,_tmpStatus,_tmpCreationTime,_tmpModificationTime,_tmpText,_tmpExternalId,_tmpRead,_tmpRemoteAddress);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right away because no deferred callable keeps the statement.
      _statement.release();
    }
  }

  @Override
  public Single<List<Message>> getUnreadMessagesForChatRoom(final long chatId) {
    // Same filter as getNumberOfUnreadMessagesForChatRoom, so for the same data the list size
    // equals that count.
    final String _sql = "\nSELECT * \nFROM messages \nWHERE status IN (10, 12, 20) \n  AND read != 1 \n  AND chatId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    // Runs on subscription and emits one snapshot list; later changes to messages are not
    // reflected.
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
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
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpChatId;
            _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            final ChatType _tmpChatType;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfChatType);
            _tmpChatType = __chatTypeConverters.toChatType(_tmp);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final long _tmpCreationTime;
            _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            final MessageReadState _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = __messageTypeConverters.toChatRoomState(_tmp_1);
            final String _tmpRemoteAddress;
            _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
            _item = new Message(_tmpId,_tmpChatId,_tmpChatType,_tmpStatus,_tmpCreationTime,_tmpModificationTime,_tmpText,_tmpExternalId,_tmpRead,_tmpRemoteAddress);
            _result.add(_item);
          }
          return _result;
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

  @Override
  public Single<List<Message>> getMessagesForChatRoomWithPendingStatus(final long chatId) {
    // Selects status 1 messages of chat type -10 for one chat, oldest modificationTime first, so
    // callers get them in the order they were last changed.
    final String _sql = "SELECT * FROM messages WHERE status = 1 AND chatId = ? AND chatType = -10 ORDER BY modificationTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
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
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpChatId;
            _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            final ChatType _tmpChatType;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfChatType);
            _tmpChatType = __chatTypeConverters.toChatType(_tmp);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final long _tmpCreationTime;
            _tmpCreationTime = _cursor.getLong(_cursorIndexOfCreationTime);
            final long _tmpModificationTime;
            _tmpModificationTime = _cursor.getLong(_cursorIndexOfModificationTime);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            final MessageReadState _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = __messageTypeConverters.toChatRoomState(_tmp_1);
            final String _tmpRemoteAddress;
            _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
            // Built in ascending modificationTime order; ties keep whatever order SQLite returns.
            _item = new Message(_tmpId,_tmpChatId,_tmpChatType,_tmpStatus,_tmpCreationTime,_tmpModificationTime,_tmpText,_tmpExternalId,_tmpRead,_tmpRemoteAddress);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The chatId bound at call time stays fixed for every subscription of the returned Single
        // until this release runs.
        _statement.release();
      }
    });
  }
}
