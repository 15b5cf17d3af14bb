/*
 * Stores and reads chat message rows in the Messages table of a Room database, translating between
 * InstantMessageData objects and the table's seventeen columns. Writes go through three entity
 * adapters (insert-or-replace, delete by _id, update by _id) and two reusable statements that act
 * on a whole conversation, each run inside a beginTransaction, setTransactionSuccessful,
 * endTransaction sequence so a thrown exception rolls the change back. Most reads build a
 * RoomSQLiteQuery, bind arguments in placeholder order, walk the Cursor and copy every column into
 * new InstantMessageData objects; the count and key queries read a single column instead. Some
 * reads return their result directly on the calling thread, while others defer the query into an
 * RxJava Single, or into a Flowable that re-runs when Messages or Conversations change. All of
 * them share the one RoomDatabase handed to the constructor.
 */
package com.lanvino.common.controller.im.storiodb;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements InstantMessageDao on one RoomDatabase. The adapter fields are declared with raw types
 * but built with the InstantMessageData type argument, so calls through them are unchecked
 * conversions; the class-level suppression keeps those warnings quiet. The fields are created once
 * in the constructor and reused by every call, so the class holds no per-call state beyond what
 * the adapters and shared statements cache.
 */
@SuppressWarnings("unchecked")
public final class InstantMessageDao_Impl implements InstantMessageDao {
  /**
   * Database that every adapter, shared statement and query in this class is bound to; all
   * transactions are begun and ended on it, and every Cursor is obtained from it.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole InstantMessageData rows with INSERT OR REPLACE; used by both insert overloads,
   * which return the new row ids.
   */
  private final EntityInsertionAdapter __insertionAdapterOfInstantMessageData;

  /**
   * Deletes one row per object, matching on _id only; used by both delete overloads, which return
   * the number of rows removed.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfInstantMessageData;

  /**
   * Rewrites all columns of the row whose _id equals the object's id; used by both update
   * overloads, which return the number of rows changed.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfInstantMessageData;

  /**
   * Reusable DELETE keyed on conversationId alone; acquired and released around each call of
   * deleteMessagesForConversation so the compiled statement can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteMessagesForConversation;

  /**
   * Reusable UPDATE that moves messages of one conversation from either of two statuses to a
   * third; acquired and released around each call of markMessagesInConversationRead.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkMessagesInConversationRead;

  /**
   * Only wires the five writers to the database; no SQL runs here. Each writer supplies its SQL
   * through createQuery and, for the entity adapters, fills placeholders in bind, and Room
   * compiles that SQL when the statement is first used.
   */
  public InstantMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous subclass couples the SQL text with the binding code, so the placeholder
    // positions in createQuery and the indexes in bind must be kept in step when a column is
    // added, removed or reordered.
    this.__insertionAdapterOfInstantMessageData = new EntityInsertionAdapter<InstantMessageData>(__db) {
      @Override
      public String createQuery() {
        // Seventeen columns, seventeen placeholders, in the same order as bind below. nullif(?, 0)
        // sends NULL instead of 0 for _id, so an object whose id is still 0 does not insert a
        // literal 0 key but leaves the key for the database to fill. OR REPLACE means that when
        // the new row collides with an existing one on a unique or primary key, the old row is
        // deleted and the new one inserted, so inserting an object whose id already exists
        // overwrites that row instead of throwing.
        return "INSERT OR REPLACE INTO `Messages`(`_id`,`conversationId`,`status`,`time`,`modTime`,`message`,`externalId`,`deleted`,`error`,`serverId`,`xmppThreadId`,`syncRev`,`remoteAddress`,`fileTransferState`,`filePath`,`fileSize`,`swiped`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InstantMessageData value) {
        // Index n is the nth placeholder of createQuery: _id at 1, conversationId at 2, through
        // swiped at 17. Numeric fields go straight to bindLong; an id of 0 reaches the nullif
        // wrapper and becomes NULL there.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getConversationId());
        stmt.bindLong(3, value.getStatus());
        stmt.bindLong(4, value.getTime());
        stmt.bindLong(5, value.getModTime());
        // Text columns bind SQL NULL explicitly when the getter returns null, so the stored value
        // is a real NULL rather than an empty or placeholder string; the same pattern repeats for
        // externalId, xmppThreadId, remoteAddress and filePath.
        if (value.getMessage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMessage());
        }
        if (value.getExternalId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExternalId());
        }
        final int _tmp;
        // SQLite has no boolean type, so deleted is stored as 1 for true and 0 for false; every
        // reader in this class converts back with != 0, so any nonzero stored value reads as true.
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getError());
        stmt.bindLong(10, value.getServerId());
        if (value.getXmppThreadId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getXmppThreadId());
        }
        // syncRev goes to placeholder 12; the sync-related readers compare this column against 0,
        // so what is stored here decides whether a message counts as synced in
        // getLatestSyncedMessageForConversation.
        stmt.bindLong(12, value.getSyncRev());
        if (value.getRemoteAddress() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getRemoteAddress());
        }
        stmt.bindLong(14, value.getFileTransferState());
        if (value.getFilePath() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getFilePath());
        }
        stmt.bindLong(16, value.getFileSize());
        final int _tmp_1;
        // swiped uses the same 1/0 encoding as deleted; the NotSwiped queries compare it with an
        // int argument, so passing 0 there selects rows written with false.
        _tmp_1 = value.getSwiped() ? 1 : 0;
        stmt.bindLong(17, _tmp_1);
      }
    };
    this.__deletionAdapterOfInstantMessageData = new EntityDeletionOrUpdateAdapter<InstantMessageData>(__db) {
      @Override
      public String createQuery() {
        // Matches on _id only, so every other field of the passed object is ignored; an object
        // whose row no longer exists deletes nothing and contributes 0 to the returned count.
        return "DELETE FROM `Messages` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InstantMessageData value) {
        // The single placeholder takes the object's id; an object still holding id 0 targets the
        // row with key 0, if any.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfInstantMessageData = new EntityDeletionOrUpdateAdapter<InstantMessageData>(__db) {
      @Override
      public String createQuery() {
        // The same seventeen SET columns as the insert plus an eighteenth placeholder for the
        // WHERE key. OR REPLACE applies when the new values clash with another row's unique
        // constraint: the other row is removed instead of the update failing. Since _id is set to
        // the object's own id, the key itself does not move.
        return "UPDATE OR REPLACE `Messages` SET `_id` = ?,`conversationId` = ?,`status` = ?,`time` = ?,`modTime` = ?,`message` = ?,`externalId` = ?,`deleted` = ?,`error` = ?,`serverId` = ?,`xmppThreadId` = ?,`syncRev` = ?,`remoteAddress` = ?,`fileTransferState` = ?,`filePath` = ?,`fileSize` = ?,`swiped` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InstantMessageData value) {
        // Placeholders 1 to 17 are filled exactly as in the insert adapter; a change to one
        // binding block has to be mirrored in the other or the two writers will store different
        // encodings.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getConversationId());
        stmt.bindLong(3, value.getStatus());
        stmt.bindLong(4, value.getTime());
        stmt.bindLong(5, value.getModTime());
        if (value.getMessage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMessage());
        }
        if (value.getExternalId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExternalId());
        }
        final int _tmp;
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getError());
        stmt.bindLong(10, value.getServerId());
        if (value.getXmppThreadId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getXmppThreadId());
        }
        stmt.bindLong(12, value.getSyncRev());
        if (value.getRemoteAddress() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getRemoteAddress());
        }
        stmt.bindLong(14, value.getFileTransferState());
        if (value.getFilePath() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getFilePath());
        }
        stmt.bindLong(16, value.getFileSize());
        final int _tmp_1;
        _tmp_1 = value.getSwiped() ? 1 : 0;
        stmt.bindLong(17, _tmp_1);
        // The WHERE key comes from the same getId as placeholder 1, so the update locates the row
        // by its current id; an id with no matching row changes nothing and handle reports 0.
        stmt.bindLong(18, value.getId());
      }
    };
    this.__preparedStmtOfDeleteMessagesForConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every message row of one conversation in one statement; the newlines and
        // indentation inside the text are only whitespace to SQLite.
        final String _query = "\n"
                + "        DELETE  \n"
                + "        FROM Messages\n"
                + "        WHERE conversationId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkMessagesInConversationRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is the new status first, then the conversation, then the two statuses
        // of the IN list; markMessagesInConversationRead binds in exactly that order. Only rows
        // whose current status is one of the two listed values are changed.
        final String _query = "\n"
                + "        UPDATE Messages\n"
                + "        SET status = ?\n"
                + "        WHERE conversationId = ?\n"
                + "          AND status IN (?, ?)\n"
                + "        ";
        return _query;
      }
    };
  }

  @Override
  public long insert(final InstantMessageData messageData) {
    // The single insert runs in its own transaction: setTransactionSuccessful is reached only if
    // insertAndReturnId returns normally, and endTransaction in finally commits, or rolls back
    // after an exception, which then propagates to the caller. The result is the row id the insert
    // reports for the new row.
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfInstantMessageData.insertAndReturnId(messageData);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends InstantMessageData> messageDataList) {
    __db.beginTransaction();
    try {
      // The whole list is written inside one transaction, so an exception partway through rolls
      // back the rows already inserted. The returned list holds one id per element in list order;
      // an empty input writes nothing and yields an empty list.
      List<Long> _result = __insertionAdapterOfInstantMessageData.insertAndReturnIdsList(messageDataList);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final InstantMessageData messageData) {
    // The total starts at 0 and takes the adapter's count once, so the result is just the number
    // of rows the delete removed: 1 when a row with the object's id existed, 0 when none did.
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle binds the object's id into the DELETE and executes it; setTransactionSuccessful
      // below is skipped if this throws, so the transaction rolls back.
      _total +=__deletionAdapterOfInstantMessageData.handle(messageData);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final List<? extends InstantMessageData> messageDataList) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per element and sums the rows removed, so a list of
      // three objects of which one is already gone returns 2; the surrounding transaction makes
      // the batch all-or-nothing on failure.
      _total +=__deletionAdapterOfInstantMessageData.handleMultiple(messageDataList);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final InstantMessageData messageData) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Mirrors delete: the returned count is what the UPDATE reports as changed for the object's
      // id, 0 when no row has that id, and an exception discards the change through
      // endTransaction.
      _total +=__updateAdapterOfInstantMessageData.handle(messageData);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final List<? extends InstantMessageData> messageDataList) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Each element is updated by its own id and the per-row counts are added, so for two objects
      // whose rows exist and one whose row does not, the result is 2.
      _total +=__updateAdapterOfInstantMessageData.handleMultiple(messageDataList);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMessagesForConversation(final long conversationId) {
    // The shared statement is acquired before the transaction and given back only after
    // endTransaction, inside finally, so it is returned even when binding or execution throws;
    // acquire hands out the cached compiled statement while it is free, so every acquire needs its
    // release.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessagesForConversation.acquire();
    __db.beginTransaction();
    try {
      // conversationId is the only placeholder; a conversation with no messages deletes nothing
      // and the transaction still commits normally.
      _stmt.bindLong(1, conversationId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMessagesForConversation.release(_stmt);
    }
  }

  @Override
  public void markMessagesInConversationRead(final long conversationId, final int uploadedStatus,
      final int uploadingStatus, final int readStatus) {
    // Same acquire, transaction, release sequence as deleteMessagesForConversation, so the cached
    // UPDATE stays reusable after failures too.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkMessagesInConversationRead.acquire();
    __db.beginTransaction();
    try {
      long _tmp;
      // Bindings follow the SQL, not the parameter list: readStatus (widened to long) fills the
      // SET placeholder at 1, conversationId the WHERE at 2, uploadedStatus and uploadingStatus
      // the IN list at 3 and 4. With readStatus 5, uploadedStatus 1 and uploadingStatus 2, rows of
      // that conversation with status 1 or 2 become 5; rows with any other status are untouched.
      _tmp = (long) readStatus;
      _stmt.bindLong(1, _tmp);
      _stmt.bindLong(2, conversationId);
      _stmt.bindLong(3, uploadedStatus);
      _stmt.bindLong(4, uploadingStatus);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkMessagesInConversationRead.release(_stmt);
    }
  }

  @Override
  public InstantMessageData getById(final long id) {
    // Looks a message up by its local key. Unlike the write methods, this read runs outside an
    // explicit transaction and on the calling thread.
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Messages \n"
            + "        WHERE _id = ?\n"
            + "        ";
    // RoomSQLiteQuery.acquire takes a pooled query object sized for one argument; release in the
    // finally block returns it to the pool after the cursor has been closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once, before any row is read; getColumnIndexOrThrow
      // throws IllegalArgumentException when a name is absent from the result, so a renamed column
      // fails here instead of mapping wrong data.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      final InstantMessageData _result;
      // moveToFirst is false when no row matches, and the method then returns null, so callers
      // must handle an unknown id. Only the first row is ever mapped.
      if(_cursor.moveToFirst()) {
        _result = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _result.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        // status and error are read as int and time, modTime and fileSize as long, matching how
        // the adapters bound them with bindLong.
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _result.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _result.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        // deleted is read as an int and turned back into a boolean with != 0, mirroring the 1/0
        // written by the adapters.
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _result.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _result.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        // serverId and syncRev are read with getLong and then boxed into Long locals before being
        // handed to the setters.
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _result.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _result.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _result.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _result.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _result.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _result.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        // swiped is decoded like deleted; after this the object carries all seventeen column
        // values and is returned.
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _result.setSwiped(_tmpSwiped);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released, and both happen in finally so an
      // exception thrown while mapping still frees them.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public InstantMessageData getMessageByExternalId(final String messageId) {
    // Finds a message by the identifier stored in externalId; the argument is nullable text, so
    // binding differs from the numeric lookups.
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Messages \n"
            + "        WHERE externalId = ?        \n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null messageId is bound as SQL NULL; since externalId = NULL is never true in SQL, such a
    // call finds no row and returns null rather than matching rows whose externalId is NULL.
    if (messageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, messageId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      final InstantMessageData _result;
      // When several rows share the external id, only the first row the cursor yields is returned;
      // the query has no ORDER BY, so which row that is is not fixed by this SQL.
      if(_cursor.moveToFirst()) {
        _result = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _result.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _result.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _result.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _result.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _result.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _result.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _result.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _result.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _result.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _result.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _result.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _result.setSwiped(_tmpSwiped);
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
  public InstantMessageData getMessageByServerId(final long serverId) {
    // Same single-row mapping keyed on the serverId column. The value is bound as a long, so it
    // must match the stored number exactly.
    final String _sql = "\n"
            + "        SELECT *\n"
            + "        FROM Messages\n"
            + "        WHERE serverId = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, serverId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      final InstantMessageData _result;
      // A miss returns null; with several rows sharing a serverId the first one from an unordered
      // result is returned, as in getMessageByExternalId.
      if(_cursor.moveToFirst()) {
        _result = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _result.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _result.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _result.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _result.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _result.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _result.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _result.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _result.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _result.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _result.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _result.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _result.setSwiped(_tmpSwiped);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The IN list is built at call time because its length depends on statuses: one placeholder per
   * element, then one for deleted, ordered by time ascending so the oldest matching message comes
   * first. Arguments are bound immediately, but the query only runs when the returned Single is
   * subscribed.
   */
  @Override
  public Single<List<InstantMessageData>> getUnreadMessages(final int[] statuses,
      final int deleted) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM Messages ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE status IN (");
    // statuses.length is read directly, so a null array throws NullPointerException here, before
    // any query object exists.
    final int _inputSize = statuses.length;
    // appendPlaceholders writes n question marks separated by commas; for statuses {1, 2, 5} the
    // clause becomes status IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND deleted = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY time ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // For three statuses the count is 0 + 3 + 1 = 4: indexes 1 to 3 hold the statuses and index 4
    // holds deleted. The query object is sized to this count, so the bindings below must fill
    // exactly these positions.
    final int _argCount = 0 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // Setting the index explicitly places deleted at 1 + length whatever the loop left behind;
    // with three statuses that is index 4.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, deleted);
    // Single.fromCallable defers the work: each subscription calls call(), which runs the already
    // bound statement and builds a fresh list, so subscribing twice queries twice. The thread it
    // runs on is whatever the subscriber schedules.
    return Single.fromCallable(new Callable<List<InstantMessageData>>() {
      @Override
      public List<InstantMessageData> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
          final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
          final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
          final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
          final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
          final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
          final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
          final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
          final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
          // The list is pre-sized from getCount, and moveToNext steps from before the first row
          // through the last, so an empty result yields an empty list, never null.
          final List<InstantMessageData> _result = new ArrayList<InstantMessageData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InstantMessageData _item;
            _item = new InstantMessageData();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final long _tmpConversationId;
            _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
            _item.setConversationId(_tmpConversationId);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(_tmpStatus);
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            _item.setTime(_tmpTime);
            final long _tmpModTime;
            _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
            _item.setModTime(_tmpModTime);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            _item.setMessage(_tmpMessage);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            _item.setExternalId(_tmpExternalId);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item.setDeleted(_tmpDeleted);
            final int _tmpError;
            _tmpError = _cursor.getInt(_cursorIndexOfError);
            _item.setError(_tmpError);
            final Long _tmpServerId;
            final long _tmp_1;
            _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
            _tmpServerId = _tmp_1;
            _item.setServerId(_tmpServerId);
            final String _tmpXmppThreadId;
            _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
            _item.setXmppThreadId(_tmpXmppThreadId);
            final Long _tmpSyncRev;
            final long _tmp_2;
            _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
            _tmpSyncRev = _tmp_2;
            _item.setSyncRev(_tmpSyncRev);
            final String _tmpRemoteAddress;
            _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
            _item.setRemoteAddress(_tmpRemoteAddress);
            final int _tmpFileTransferState;
            _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
            _item.setFileTransferState(_tmpFileTransferState);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            _item.setFilePath(_tmpFilePath);
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            _item.setFileSize(_tmpFileSize);
            final boolean _tmpSwiped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
            _tmpSwiped = _tmp_3 != 0;
            _item.setSwiped(_tmpSwiped);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the query object stays bound so a later
          // subscription can run it again.
          _cursor.close();
        }
      }

      // The pooled query object is returned only in finalize, when the callable is garbage
      // collected, not at the end of call(); this keeps its bindings intact for every later
      // subscription to the same Single.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Same as getUnreadMessages with an extra swiped condition placed before deleted. Both flags are
   * compared as ints against the stored 1/0 values, so passing 0 selects rows written with false
   * and 1 selects rows written with true.
   */
  @Override
  public Single<List<InstantMessageData>> getUnreadMessagesNotSwiped(final int[] statuses,
      final int swiped, final int deleted) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT *");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM Messages ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE status IN (");
    final int _inputSize = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND swiped = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND deleted = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY time ASC          ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // For two statuses the count is 2 + 1 + 1 = 4: statuses at indexes 1 and 2, swiped at 3,
    // deleted at 4.
    final int _argCount = 0 + _inputSize + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // swiped goes right after the statuses and deleted one further; the order mirrors the SQL,
    // where swiped appears before deleted.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, swiped);
    _argIndex = 1 + _inputSize + 1;
    _statement.bindLong(_argIndex, deleted);
    // Deferred like getUnreadMessages: the statement is bound now, and the query runs on each
    // subscription, producing an oldest-first list.
    return Single.fromCallable(new Callable<List<InstantMessageData>>() {
      @Override
      public List<InstantMessageData> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
          final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
          final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
          final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
          final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
          final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
          final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
          final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
          final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
          // Each matching row becomes its own InstantMessageData, added in cursor order, so the
          // time ASC ordering of the SQL is kept in the list.
          final List<InstantMessageData> _result = new ArrayList<InstantMessageData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InstantMessageData _item;
            _item = new InstantMessageData();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final long _tmpConversationId;
            _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
            _item.setConversationId(_tmpConversationId);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(_tmpStatus);
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            _item.setTime(_tmpTime);
            final long _tmpModTime;
            _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
            _item.setModTime(_tmpModTime);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            _item.setMessage(_tmpMessage);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            _item.setExternalId(_tmpExternalId);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item.setDeleted(_tmpDeleted);
            final int _tmpError;
            _tmpError = _cursor.getInt(_cursorIndexOfError);
            _item.setError(_tmpError);
            final Long _tmpServerId;
            final long _tmp_1;
            _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
            _tmpServerId = _tmp_1;
            _item.setServerId(_tmpServerId);
            final String _tmpXmppThreadId;
            _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
            _item.setXmppThreadId(_tmpXmppThreadId);
            final Long _tmpSyncRev;
            final long _tmp_2;
            _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
            _tmpSyncRev = _tmp_2;
            _item.setSyncRev(_tmpSyncRev);
            final String _tmpRemoteAddress;
            _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
            _item.setRemoteAddress(_tmpRemoteAddress);
            final int _tmpFileTransferState;
            _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
            _item.setFileTransferState(_tmpFileTransferState);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            _item.setFilePath(_tmpFilePath);
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            _item.setFileSize(_tmpFileSize);
            final boolean _tmpSwiped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
            _tmpSwiped = _tmp_3 != 0;
            _item.setSwiped(_tmpSwiped);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the bound query object only when this callable is collected, so repeated
      // subscriptions reuse the same arguments.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Joins each message to its conversation so the filter can use Conversations.type; SELECT
   * Messages.* keeps only message columns, which is why the same seventeen-column mapping works
   * below. Two variable IN lists are built, conversation types first and then statuses, followed
   * by the swiped flag; no deleted condition is applied here.
   */
  @Override
  public Single<List<InstantMessageData>> getUnreadIMsNotSwiped(final int[] conversationTypes,
      final int[] statuses, final int swiped) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT Messages.* ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM Messages ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        JOIN Conversations ON Messages.conversationId = Conversations._id ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE Conversations.type IN (");
    // Each list gets its own size variable because both feed the placeholder count and the
    // starting index of the later bindings.
    final int _inputSize = conversationTypes.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND Messages.status IN (");
    final int _inputSize_1 = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND Messages.swiped = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY time ASC          ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Argument layout for types {1, 2} and statuses {3, 4, 5}: indexes 1 and 2 hold types, 3 to 5
    // statuses, 6 swiped, for 0 + 2 + 3 + 1 = 6 in total.
    final int _argCount = 0 + _inputSize + _inputSize_1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : conversationTypes) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // The index is reset to 1 + types length before the second loop, so statuses start right after
    // the last type position.
    _argIndex = 1 + _inputSize;
    for (int _item_1 : statuses) {
      _statement.bindLong(_argIndex, _item_1);
      _argIndex ++;
    }
    // swiped takes the one position after both lists; with the layout above that is index 6.
    _argIndex = 1 + _inputSize + _inputSize_1;
    _statement.bindLong(_argIndex, swiped);
    // Deferred into a Single like the other unread queries; the join runs again on each
    // subscription.
    return Single.fromCallable(new Callable<List<InstantMessageData>>() {
      @Override
      public List<InstantMessageData> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
          final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
          final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
          final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
          final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
          final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
          final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
          final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
          final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
          final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
          final List<InstantMessageData> _result = new ArrayList<InstantMessageData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InstantMessageData _item;
            _item = new InstantMessageData();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final long _tmpConversationId;
            _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
            _item.setConversationId(_tmpConversationId);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(_tmpStatus);
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            _item.setTime(_tmpTime);
            final long _tmpModTime;
            _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
            _item.setModTime(_tmpModTime);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            _item.setMessage(_tmpMessage);
            final String _tmpExternalId;
            _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
            _item.setExternalId(_tmpExternalId);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            _item.setDeleted(_tmpDeleted);
            final int _tmpError;
            _tmpError = _cursor.getInt(_cursorIndexOfError);
            _item.setError(_tmpError);
            final Long _tmpServerId;
            final long _tmp_1;
            _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
            _tmpServerId = _tmp_1;
            _item.setServerId(_tmpServerId);
            final String _tmpXmppThreadId;
            _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
            _item.setXmppThreadId(_tmpXmppThreadId);
            final Long _tmpSyncRev;
            final long _tmp_2;
            _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
            _tmpSyncRev = _tmp_2;
            _item.setSyncRev(_tmpSyncRev);
            final String _tmpRemoteAddress;
            _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
            _item.setRemoteAddress(_tmpRemoteAddress);
            final int _tmpFileTransferState;
            _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
            _item.setFileTransferState(_tmpFileTransferState);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            _item.setFilePath(_tmpFilePath);
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            _item.setFileSize(_tmpFileSize);
            final boolean _tmpSwiped;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
            _tmpSwiped = _tmp_3 != 0;
            _item.setSwiped(_tmpSwiped);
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
   * Counts distinct conversations of the given types that hold at least one message whose status
   * is in statuses. With conversation A holding three matching messages and B one, the result is
   * 2, not 4; the inner join leaves out conversations without messages.
   */
  @Override
  public Flowable<Integer> getFlowableThreadCountBy(final int[] conversationTypes,
      final int[] statuses) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT COUNT(DISTINCT(Conversations._id)) ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM Messages ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        JOIN Conversations ON Messages.conversationId = Conversations._id ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE Conversations.type IN (");
    final int _inputSize = conversationTypes.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND Messages.status IN (");
    final int _inputSize_1 = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // No trailing single argument here, so the count is just the two list lengths: types {1} and
    // statuses {2, 3} need 3 arguments.
    final int _argCount = 0 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : conversationTypes) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    _argIndex = 1 + _inputSize;
    for (int _item_1 : statuses) {
      _statement.bindLong(_argIndex, _item_1);
      _argIndex ++;
    }
    // RxRoom.createFlowable watches the Messages and Conversations tables: it runs call() on
    // subscription and again after a write to either table, emitting the new count. Both tables
    // are listed because the result depends on the join; a write to only one of them still
    // triggers a recount.
    return RxRoom.createFlowable(__db, new String[]{"Messages","Conversations"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          // An aggregate without GROUP BY yields one row, so the moveToFirst branch is the usual
          // path; the isNull check turns a NULL in column 0 into null rather than 0, and a cursor
          // with no row also gives null.
          if (_cursor.moveToFirst()) {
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

      // As with the Single-based queries, the bound query object lives until the callable is
      // collected, so every re-run triggered by a table change reuses the same arguments.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Counts matching messages rather than conversations, synchronously on the calling thread. The
   * two IN lists come first in the argument order and deleted last, at index 1 + types length +
   * statuses length.
   */
  @Override
  public int getNumberOfMessages(final int[] conversationTypes, final int[] statuses,
      final int deleted) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT COUNT(Messages._id) ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM Messages ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        JOIN Conversations ON Messages.conversationId = Conversations._id ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE Conversations.type IN (");
    final int _inputSize = conversationTypes.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND Messages.status IN (");
    final int _inputSize_1 = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")         ");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND Messages.deleted = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // For types {1, 2} and statuses {3} the count is 2 + 1 + 1 = 4, with deleted at index 4.
    final int _argCount = 0 + _inputSize + _inputSize_1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : conversationTypes) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    _argIndex = 1 + _inputSize;
    for (int _item_1 : statuses) {
      _statement.bindLong(_argIndex, _item_1);
      _argIndex ++;
    }
    _argIndex = 1 + _inputSize + _inputSize_1;
    _statement.bindLong(_argIndex, deleted);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT returns one row even when nothing matches, giving 0; the else branch returns 0 as
      // well if the cursor has no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Synchronous, status-only filter: conversation, deleted and swiped are not checked, and the SQL
   * has no ORDER BY, so row order is whatever SQLite returns. The statuses are the only arguments,
   * at indexes 1 to n.
   */
  @Override
  public List<InstantMessageData> getUnfinishedFileTransfers(final int[] statuses) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM Messages");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE status IN (");
    final int _inputSize = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Argument count equals the array length; for statuses {4, 6} the clause is status IN (?,?)
    // with both values bound from index 1.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      // The rows are mapped into a list pre-sized from getCount and returned after the cursor is
      // exhausted; the finally block then closes the cursor and releases the query object.
      final List<InstantMessageData> _result = new ArrayList<InstantMessageData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InstantMessageData _item_1;
        _item_1 = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item_1.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item_1.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item_1.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item_1.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item_1.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item_1.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item_1.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item_1.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _item_1.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _item_1.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _item_1.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _item_1.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _item_1.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _item_1.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item_1.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item_1.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _item_1.setSwiped(_tmpSwiped);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Newest message of one conversation with the given deleted flag whose status is not status.
   * ORDER BY time DESC puts the latest first and moveToFirst takes that row only; the remaining
   * rows are never read. Returns null when the conversation has no qualifying message.
   */
  @Override
  public InstantMessageData getLastMessageForConversation(final long conversationId,
      final int deleted, final int status) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Messages\n"
            + "        WHERE conversationId = ?\n"
            + "          AND deleted = ?\n"
            + "          AND status != ?\n"
            + "        ORDER BY time DESC  \n"
            + "        ";
    // Three fixed placeholders, bound conversationId at 1, deleted at 2 and the excluded status at
    // 3, in the same order as the parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deleted);
    _argIndex = 3;
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      final InstantMessageData _result;
      // Only the first row of the descending order is mapped, so among messages with equal time
      // the one returned is not fixed by the SQL.
      if(_cursor.moveToFirst()) {
        _result = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _result.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _result.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _result.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _result.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _result.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _result.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _result.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _result.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _result.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _result.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _result.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _result.setSwiped(_tmpSwiped);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same as getLastMessageForConversation without the deleted condition, so a row flagged deleted
   * can be returned when it is the newest one whose status differs from the excluded value.
   */
  @Override
  public InstantMessageData getLastMessageForConversation2(final long conversationId,
      final int status) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Messages\n"
            + "        WHERE conversationId = ?\n"
            + "          AND status != ?\n"
            + "        ORDER BY time DESC  \n"
            + "        ";
    // Two placeholders: conversationId at 1 and the excluded status at 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      final InstantMessageData _result;
      if(_cursor.moveToFirst()) {
        _result = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _result.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _result.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _result.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _result.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _result.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _result.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _result.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _result.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _result.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _result.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _result.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _result.setSwiped(_tmpSwiped);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * deleted = 0 and the syncRev test are written into the SQL, so only the conversation id is
   * bound. NOT syncRev = 0 excludes rows with syncRev 0 and also rows with NULL syncRev, since
   * NULL = 0 is NULL and NOT NULL is not true. Returns the newest such row, or null.
   */
  @Override
  public InstantMessageData getLatestSyncedMessageForConversation(final long conversationId) {
    final String _sql = "\n"
            + "        SELECT *\n"
            + "        FROM Messages\n"
            + "        WHERE conversationId = ?\n"
            + "          AND deleted = 0\n"
            + "          AND NOT syncRev = 0\n"
            + "        ORDER BY time DESC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      final InstantMessageData _result;
      // As in the other single-row readers, the first row in time DESC order is mapped and the
      // rest of the cursor is ignored.
      if(_cursor.moveToFirst()) {
        _result = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _result.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _result.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _result.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _result.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _result.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _result.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _result.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _result.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _result.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _result.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _result.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _result.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _result.setSwiped(_tmpSwiped);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Here the fixed arguments come first: conversationId at 1, deleted at 2, and the statuses from
   * 3 onward, so the count is 2 + length; statuses {1, 2} give 4 arguments. COUNT(*) yields one
   * row, which holds 0 when nothing matches.
   */
  @Override
  public int getNumberOfUnreadMessagesForConversation(final long conversationId,
      final int[] unreadStatuses, final int deleted) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT COUNT(*) ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM Messages");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE conversationId = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND deleted = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND status IN(");
    final int _inputSize = unreadStatuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deleted);
    // The loop starts at 3 because positions 1 and 2 are already taken by the conversation and the
    // deleted flag.
    _argIndex = 3;
    for (int _item : unreadStatuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Synchronous, per-conversation variant of getUnreadMessages: conversationId at 1, statuses from
   * 2, deleted at 2 + length. For statuses {1, 2, 3}, deleted goes to index 5 and the total is 1 +
   * 3 + 1 = 5. Results are oldest first.
   */
  @Override
  public List<InstantMessageData> getUnreadMessagesForConversation(final long conversationId,
      final int[] statuses, final int deleted) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM Messages");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE conversationId = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND status IN(");
    final int _inputSize = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND deleted = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY time ASC            ");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // Recomputed from the list size rather than taken from the loop, so deleted lands on the
    // placeholder that follows the IN list.
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, deleted);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      final List<InstantMessageData> _result = new ArrayList<InstantMessageData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InstantMessageData _item_1;
        _item_1 = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item_1.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item_1.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item_1.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item_1.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item_1.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item_1.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item_1.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item_1.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _item_1.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _item_1.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _item_1.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _item_1.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _item_1.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _item_1.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item_1.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item_1.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _item_1.setSwiped(_tmpSwiped);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Pages through one conversation newest first. The SQL puts LIMIT before OFFSET, so limit is
   * bound at index 3 and offset at 4 even though the parameters arrive in the other order. With
   * offset 20 and limit 10, rows 21 to 30 in descending time are returned; an offset past the end
   * gives an empty list.
   */
  @Override
  public List<InstantMessageData> getNMessageWithOffsetForConversation(final long conversationId,
      final int deleted, final int offset, final int limit) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Messages\n"
            + "        WHERE conversationId = ?\n"
            + "          AND deleted = ?          \n"
            + "        ORDER BY time DESC\n"
            + "        LIMIT ?\n"
            + "        OFFSET ?        \n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deleted);
    // The swap is intentional: positions follow the SQL text, so swapping these two lines would
    // return offset-many rows starting at position limit.
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 4;
    _statement.bindLong(_argIndex, offset);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      // Rows come back in descending time, so index 0 of the list is the newest message of the
      // page and the last element the oldest.
      final List<InstantMessageData> _result = new ArrayList<InstantMessageData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InstantMessageData _item;
        _item = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _item.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _item.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _item.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _item.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _item.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _item.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _item.setSwiped(_tmpSwiped);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Keeps messages of one conversation whose serverId differs from syncProcessStatus, newest
   * first; rows with NULL serverId are dropped too, because NULL <> x is not true. The deleted
   * flag is compared as an int.
   */
  @Override
  public List<InstantMessageData> getAllMessagesForConversationIsSync(final long conversationId,
      final int deleted, final int syncProcessStatus) {
    final String _sql = "\n"
            + "        SELECT *\n"
            + "        FROM Messages        \n"
            + "        WHERE conversationId = ?\n"
            + "          AND deleted = ?\n"
            + "          AND serverId <> ?\n"
            + "        ORDER BY time DESC  \n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deleted);
    _argIndex = 3;
    // The third placeholder is compared against the serverId column, so syncProcessStatus is
    // matched against server ids, not against the status column.
    _statement.bindLong(_argIndex, syncProcessStatus);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      final List<InstantMessageData> _result = new ArrayList<InstantMessageData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InstantMessageData _item;
        _item = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _item.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _item.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _item.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _item.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _item.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _item.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _item.setSwiped(_tmpSwiped);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Unlike the IsSync variant there is no serverId condition: every message of the conversation
   * with the given deleted flag is returned, newest first.
   */
  @Override
  public List<InstantMessageData> getAllMessagesForConversationIsNotSync(final long conversationId,
      final int deleted) {
    final String _sql = "\n"
            + "        SELECT *\n"
            + "        FROM Messages        \n"
            + "        WHERE conversationId = ?\n"
            + "          AND deleted = ?          \n"
            + "        ORDER BY time DESC  \n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deleted);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      // Same pre-sized list and row loop as the other list readers; an unknown conversation gives
      // an empty list.
      final List<InstantMessageData> _result = new ArrayList<InstantMessageData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InstantMessageData _item;
        _item = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _item.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _item.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _item.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _item.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _item.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _item.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _item.setSwiped(_tmpSwiped);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Exact status match within one conversation, oldest first, with no deleted condition, so rows
   * flagged deleted are included when their status matches.
   */
  @Override
  public List<InstantMessageData> getAllMessagesForConversationWithStatus(final long conversationId,
      final int status) {
    final String _sql = "\n"
            + "        SELECT *\n"
            + "        FROM Messages        \n"
            + "        WHERE conversationId = ?\n"
            + "          AND status = ?         \n"
            + "        ORDER BY time ASC  \n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, conversationId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversationId");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfXmppThreadId = _cursor.getColumnIndexOrThrow("xmppThreadId");
      final int _cursorIndexOfSyncRev = _cursor.getColumnIndexOrThrow("syncRev");
      final int _cursorIndexOfRemoteAddress = _cursor.getColumnIndexOrThrow("remoteAddress");
      final int _cursorIndexOfFileTransferState = _cursor.getColumnIndexOrThrow("fileTransferState");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfSwiped = _cursor.getColumnIndexOrThrow("swiped");
      // Rows are appended in ascending time, so the first element is the oldest message with that
      // status.
      final List<InstantMessageData> _result = new ArrayList<InstantMessageData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InstantMessageData _item;
        _item = new InstantMessageData();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpConversationId;
        _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
        _item.setConversationId(_tmpConversationId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item.setModTime(_tmpModTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final String _tmpExternalId;
        _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        _item.setExternalId(_tmpExternalId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        final int _tmpError;
        _tmpError = _cursor.getInt(_cursorIndexOfError);
        _item.setError(_tmpError);
        final Long _tmpServerId;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfServerId);
        _tmpServerId = _tmp_1;
        _item.setServerId(_tmpServerId);
        final String _tmpXmppThreadId;
        _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
        _item.setXmppThreadId(_tmpXmppThreadId);
        final Long _tmpSyncRev;
        final long _tmp_2;
        _tmp_2 = _cursor.getLong(_cursorIndexOfSyncRev);
        _tmpSyncRev = _tmp_2;
        _item.setSyncRev(_tmpSyncRev);
        final String _tmpRemoteAddress;
        _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
        _item.setRemoteAddress(_tmpRemoteAddress);
        final int _tmpFileTransferState;
        _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
        _item.setFileTransferState(_tmpFileTransferState);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final long _tmpFileSize;
        _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
        _item.setFileSize(_tmpFileSize);
        final boolean _tmpSwiped;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
        _tmpSwiped = _tmp_3 != 0;
        _item.setSwiped(_tmpSwiped);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the distinct remoteKey values of conversations whose type equals type and that hold at
   * least one message with the given status. The SQL names type before status, so type binds at 1
   * and status at 2, the reverse of the parameter list.
   */
  @Override
  public List<String> getAllGetAllConversationsWithMessageStatusAndType(final int status,
      final int type) {
    final String _sql = "\n"
            + "        SELECT DISTINCT remoteKey\n"
            + "        FROM Conversations\n"
            + "        INNER JOIN Messages ON\n"
            + "          Messages.conversationId=Conversations._id\n"
            + "        WHERE type = ? AND status = ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each row has a single column, read by position 0. DISTINCT means a conversation with many
      // matching messages contributes its key once, and two conversations sharing a remoteKey also
      // collapse into one entry; no match yields an empty list.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
