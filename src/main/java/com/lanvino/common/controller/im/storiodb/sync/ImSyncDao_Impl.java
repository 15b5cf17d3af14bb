/*
 * Stores and reads sync requests in the sync_requests table through Room, all on the one
 * RoomDatabase handed to the constructor. Writes go through insert, delete and update adapters and
 * one shared delete statement, each built once in the constructor and run inside its own
 * transaction. Reads bind arguments into pooled queries, walk a cursor and rebuild
 * SyncRequestEntity objects, with two converters turning record_type and request_type text back
 * into enums. Many queries split rows on request_id: some pending lookups match -1, and
 * getAllPendingByType excludes -1 and also needs try_count above zero. One query joins Messages
 * and pairs each request with its message.
 */
package com.lanvino.common.controller.im.storiodb.sync;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;

import java.util.ArrayList;
import java.util.List;

/**
 * Each public method opens its own cursor or transaction on __db and closes or ends it before
 * returning, so no call depends on state left by an earlier call.
 */
@SuppressWarnings("unchecked")
public final class ImSyncDao_Impl implements ImSyncDao {
  /**
   * Database that every adapter, statement and query in this class runs against; the adapters
   * built in the constructor hold the same instance.
   */
  private final RoomDatabase __db;

  /**
   * Turns RecordType into column text when binding and turns text back when reading, so the text
   * it writes must convert back to the same enum or read rows change type.
   */
  private final RecordTypeConverter __recordTypeConverter = new RecordTypeConverter();

  /**
   * Same round trip as the record converter, but for the request_type column and RequestType
   * values.
   */
  private final RequestTypeConverter __requestTypeConverter = new RequestTypeConverter();

  /**
   * Insert adapter built once so its compiled INSERT can be reused across calls to add.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSyncRequestEntity;

  /**
   * Deletes by primary key only; the other fields of the passed entity are ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSyncRequestEntity;

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSyncRequestEntity;

  /**
   * Shared DELETE used by deleteByRequestId; it must be acquired and released around each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRequestId;

  public ImSyncDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncRequestEntity = new EntityInsertionAdapter<SyncRequestEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an entity that has not been stored yet (id 0) is
        // written without an id and does not clash on 0; OR FAIL makes a constraint conflict stop
        // the statement with an error.
        return "INSERT OR FAIL INTO `sync_requests`(`id`,`record_id`,`request_id`,`record_type`,`request_type`,`try_count`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncRequestEntity value) {
        // Bind positions 1 to 6 follow the column list in the INSERT, so a column added to one
        // must be added to both at the same position.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getRecordId());
        stmt.bindLong(3, value.getRequestId());
        final String _tmp;
        // A null from the converter is bound as SQL NULL, because bindString is not given null
        // here.
        _tmp = __recordTypeConverter.fromActionType(value.getRecordType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __requestTypeConverter.fromActionType(value.getRequestType());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // try_count is bound last, as position 6, matching the last column in the list.
        stmt.bindLong(6, value.getTryCount());
      }
    };
    this.__deletionAdapterOfSyncRequestEntity = new EntityDeletionOrUpdateAdapter<SyncRequestEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `sync_requests` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncRequestEntity value) {
        // Only the id is bound; a row is deleted when its id equals the entity's id.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSyncRequestEntity = new EntityDeletionOrUpdateAdapter<SyncRequestEntity>(__db) {
      @Override
      public String createQuery() {
        // id appears twice: position 1 sets it and position 7 finds the row, so an entity's id
        // must already exist or the update touches no rows.
        return "UPDATE OR ABORT `sync_requests` SET `id` = ?,`record_id` = ?,`request_id` = ?,`record_type` = ?,`request_type` = ?,`try_count` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncRequestEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getRecordId());
        stmt.bindLong(3, value.getRequestId());
        final String _tmp;
        _tmp = __recordTypeConverter.fromActionType(value.getRecordType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __requestTypeConverter.fromActionType(value.getRequestType());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        stmt.bindLong(6, value.getTryCount());
        // Position 7 is the WHERE key and repeats the id from position 1, so the row keeps its id.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByRequestId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row carrying this request_id, not only the first, and the count reflects
        // all of them.
        final String _query = "DELETE FROM sync_requests WHERE request_id = ?";
        return _query;
      }
    };
  }

  @Override
  public long add(final SyncRequestEntity request) {
    // The transaction wraps the insert; if it throws, setTransactionSuccessful is skipped and
    // endTransaction in finally rolls back before the exception leaves the method.
    __db.beginTransaction();
    try {
      // Returns the row id of the new row, which callers can keep as the entity's id.
      long _result = __insertionAdapterOfSyncRequestEntity.insertAndReturnId(request);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> add(final List<SyncRequestEntity> items) {
    // The whole list goes in one transaction, so a failure on any item rolls back the items
    // already inserted from the same list.
    __db.beginTransaction();
    try {
      // Ids come back in the same order as the input list, one per item.
      List<Long> _result = __insertionAdapterOfSyncRequestEntity.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final SyncRequestEntity request) {
    // Starts at 0 and takes the number of rows handle removed, so an entity whose id is not stored
    // returns 0 rather than failing.
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfSyncRequestEntity.handle(request);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final List<SyncRequestEntity> items) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per item and returns the summed row count, e.g. three
      // stored entities and one unknown give 3.
      _total +=__deletionAdapterOfSyncRequestEntity.handleMultiple(items);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final SyncRequestEntity request) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns 1 when a row with this id was rewritten and 0 when none matched.
      _total +=__updateAdapterOfSyncRequestEntity.handle(request);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final List<SyncRequestEntity> items) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Every item is updated in one transaction; the total counts only items whose id matched a
      // row.
      _total +=__updateAdapterOfSyncRequestEntity.handleMultiple(items);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByRequestId(final long requestId) {
    // The shared statement is acquired before the transaction starts, and released in finally
    // after endTransaction even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRequestId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // requestId is the only parameter, at position 1.
      _stmt.bindLong(_argIndex, requestId);
      // Returns the number of rows deleted, e.g. 2 when two rows share this request_id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByRequestId.release(_stmt);
    }
  }

  @Override
  public SyncRequestEntity getByRequestId(final long requestId) {
    final String _sql = "SELECT * FROM sync_requests WHERE request_id = ?";
    // The query comes from Room's pool with one argument slot and is released in finally once the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, requestId);
    // Runs without a transaction; a read only needs the cursor.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once before reading rows; a missing column throws
      // here instead of reading wrong data.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("record_id");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
      final int _cursorIndexOfRecordType = _cursor.getColumnIndexOrThrow("record_type");
      final int _cursorIndexOfRequestType = _cursor.getColumnIndexOrThrow("request_type");
      final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
      final SyncRequestEntity _result;
      // Only the first row is used; with several rows for this request_id there is no ORDER BY, so
      // which one is returned is up to SQLite.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        final long _tmpRequestId;
        _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
        final RecordType _tmpRecordType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfRecordType);
        // The stored text goes through the converter as read, so a NULL column is handed to it as
        // null.
        _tmpRecordType = __recordTypeConverter.toActionType(_tmp);
        final RequestType _tmpRequestType;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfRequestType);
        _tmpRequestType = __requestTypeConverter.toActionType(_tmp_1);
        final int _tmpTryCount;
        _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
        // Constructor arguments follow the order id, record id, request id, record type, request
        // type, try count.
        _result = new SyncRequestEntity(_tmpId,_tmpRecordId,_tmpRequestId,_tmpRecordType,_tmpRequestType,_tmpTryCount);
      } else {
        // No matching row gives null instead of throwing, so callers must check for null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SyncRequestEntity> getAllRequestsByRecordId(final long entId, final RecordType type) {
    final String _sql = "SELECT * FROM sync_requests WHERE record_id = ? AND record_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // entId is matched against record_id, not against the primary key id.
    _statement.bindLong(_argIndex, entId);
    _argIndex = 2;
    final String _tmp;
    // A null type binds NULL, and record_type = NULL is never true in SQL, so that call returns an
    // empty list.
    _tmp = __recordTypeConverter.fromActionType(type);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("record_id");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
      final int _cursorIndexOfRecordType = _cursor.getColumnIndexOrThrow("record_type");
      final int _cursorIndexOfRequestType = _cursor.getColumnIndexOrThrow("request_type");
      final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
      // Sized from the cursor count; no match gives an empty list, never null.
      final List<SyncRequestEntity> _result = new ArrayList<SyncRequestEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SyncRequestEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        final long _tmpRequestId;
        _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
        final RecordType _tmpRecordType;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfRecordType);
        _tmpRecordType = __recordTypeConverter.toActionType(_tmp_1);
        final RequestType _tmpRequestType;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfRequestType);
        _tmpRequestType = __requestTypeConverter.toActionType(_tmp_2);
        final int _tmpTryCount;
        _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
        _item = new SyncRequestEntity(_tmpId,_tmpRecordId,_tmpRequestId,_tmpRecordType,_tmpRequestType,_tmpTryCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SyncRequestEntity> getAllPendingByType(final RequestType operation,
      final RecordType type) {
    // Rows match only when both types match, try_count is above zero and request_id is not -1;
    // e.g. a row with try_count 0, or one with request_id -1, is left out.
    final String _sql = "\n"
            + "        SELECT * FROM sync_requests\n"
            + "        WHERE request_type = ?\n"
            + "        AND record_type = ?\n"
            + "        AND try_count > 0\n"
            + "        AND NOT request_id = -1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final String _tmp;
    // operation fills position 1 and type position 2, because request_type comes before
    // record_type in the WHERE clause.
    _tmp = __requestTypeConverter.fromActionType(operation);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    final String _tmp_1;
    _tmp_1 = __recordTypeConverter.fromActionType(type);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp_1);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("record_id");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
      final int _cursorIndexOfRecordType = _cursor.getColumnIndexOrThrow("record_type");
      final int _cursorIndexOfRequestType = _cursor.getColumnIndexOrThrow("request_type");
      final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
      final List<SyncRequestEntity> _result = new ArrayList<SyncRequestEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SyncRequestEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        final long _tmpRequestId;
        _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
        final RecordType _tmpRecordType;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfRecordType);
        _tmpRecordType = __recordTypeConverter.toActionType(_tmp_2);
        final RequestType _tmpRequestType;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfRequestType);
        _tmpRequestType = __requestTypeConverter.toActionType(_tmp_3);
        final int _tmpTryCount;
        _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
        _item = new SyncRequestEntity(_tmpId,_tmpRecordId,_tmpRequestId,_tmpRecordType,_tmpRequestType,_tmpTryCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SyncRequestEntity getPendingRequest(final long entId, final RequestType operation,
      final RecordType type) {
    // Finds a request for one record whose request_id is still -1, filtered by both types.
    final String _sql = "\n"
            + "        SELECT * FROM sync_requests\n"
            + "        WHERE record_id = ?\n"
            + "        AND request_type = ?\n"
            + "        AND record_type = ?\n"
            + "        AND request_id = -1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Parameters go record_id, request_type, record_type, matching the order of the WHERE clause.
    _statement.bindLong(_argIndex, entId);
    _argIndex = 2;
    final String _tmp;
    _tmp = __requestTypeConverter.fromActionType(operation);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 3;
    final String _tmp_1;
    _tmp_1 = __recordTypeConverter.fromActionType(type);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp_1);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("record_id");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
      final int _cursorIndexOfRecordType = _cursor.getColumnIndexOrThrow("record_type");
      final int _cursorIndexOfRequestType = _cursor.getColumnIndexOrThrow("request_type");
      final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
      final SyncRequestEntity _result;
      // Only the first match is returned; any more rows for the same record and types are ignored.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        final long _tmpRequestId;
        _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
        final RecordType _tmpRecordType;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfRecordType);
        _tmpRecordType = __recordTypeConverter.toActionType(_tmp_2);
        final RequestType _tmpRequestType;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfRequestType);
        _tmpRequestType = __requestTypeConverter.toActionType(_tmp_3);
        final int _tmpTryCount;
        _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
        _result = new SyncRequestEntity(_tmpId,_tmpRecordId,_tmpRequestId,_tmpRecordType,_tmpRequestType,_tmpTryCount);
      } else {
        // No row with request_id -1 for this record gives null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ImSyncEntMerge> getAllPendingImRequestsByConversation(final long conversationId) {
    // Inner join of each request with the message whose _id equals its record_id; the literal 'IM'
    // must equal the text the record converter writes for that record type or no rows match.
    final String _sql = "\n"
            + "        SELECT * FROM sync_requests, Messages\n"
            + "        WHERE sync_requests.record_id = Messages._id\n"
            + "        AND Messages.conversationId = ?\n"
            + "        AND sync_requests.record_type = 'IM'\n"
            + "        AND sync_requests.request_id = -1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // conversationId filters on the Messages side of the join.
    _statement.bindLong(_argIndex, conversationId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Both tables come back in one row; sync_requests uses id while Messages uses _id, so the
      // two key lookups find different columns.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("record_id");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
      final int _cursorIndexOfRecordType = _cursor.getColumnIndexOrThrow("record_type");
      final int _cursorIndexOfRequestType = _cursor.getColumnIndexOrThrow("request_type");
      final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
      // Message columns from here on are read into InstantMessageData further down.
      final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("_id");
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
      final List<ImSyncEntMerge> _result = new ArrayList<ImSyncEntMerge>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImSyncEntMerge _item;
        final SyncRequestEntity _tmpRequset;
        // The request part is set to null only when all six of its columns are NULL; otherwise it
        // is built from them.
        if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfRecordId) && _cursor.isNull(_cursorIndexOfRequestId) && _cursor.isNull(_cursorIndexOfRecordType) && _cursor.isNull(_cursorIndexOfRequestType) && _cursor.isNull(_cursorIndexOfTryCount))) {
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final long _tmpRecordId;
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
          final long _tmpRequestId;
          _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
          final RecordType _tmpRecordType;
          final String _tmp;
          _tmp = _cursor.getString(_cursorIndexOfRecordType);
          _tmpRecordType = __recordTypeConverter.toActionType(_tmp);
          final RequestType _tmpRequestType;
          final String _tmp_1;
          _tmp_1 = _cursor.getString(_cursorIndexOfRequestType);
          _tmpRequestType = __requestTypeConverter.toActionType(_tmp_1);
          final int _tmpTryCount;
          _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
          _tmpRequset = new SyncRequestEntity(_tmpId,_tmpRecordId,_tmpRequestId,_tmpRecordType,_tmpRequestType,_tmpTryCount);
        }  else  {
          _tmpRequset = null;
        }
        final InstantMessageData _tmpIm;
        // Same rule for the message: null only when all seventeen of its columns are NULL.
        if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfConversationId) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfModTime) && _cursor.isNull(_cursorIndexOfMessage) && _cursor.isNull(_cursorIndexOfExternalId) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfError) && _cursor.isNull(_cursorIndexOfServerId) && _cursor.isNull(_cursorIndexOfXmppThreadId) && _cursor.isNull(_cursorIndexOfSyncRev) && _cursor.isNull(_cursorIndexOfRemoteAddress) && _cursor.isNull(_cursorIndexOfFileTransferState) && _cursor.isNull(_cursorIndexOfFilePath) && _cursor.isNull(_cursorIndexOfFileSize) && _cursor.isNull(_cursorIndexOfSwiped))) {
          // InstantMessageData is filled through setters after a no-argument constructor, not
          // through constructor arguments.
          _tmpIm = new InstantMessageData();
          final long _tmpId_1;
          _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
          _tmpIm.setId(_tmpId_1);
          final long _tmpConversationId;
          _tmpConversationId = _cursor.getLong(_cursorIndexOfConversationId);
          _tmpIm.setConversationId(_tmpConversationId);
          final int _tmpStatus;
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
          _tmpIm.setStatus(_tmpStatus);
          final long _tmpTime;
          _tmpTime = _cursor.getLong(_cursorIndexOfTime);
          _tmpIm.setTime(_tmpTime);
          final long _tmpModTime;
          _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
          _tmpIm.setModTime(_tmpModTime);
          final String _tmpMessage;
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
          _tmpIm.setMessage(_tmpMessage);
          final String _tmpExternalId;
          _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
          _tmpIm.setExternalId(_tmpExternalId);
          final boolean _tmpDeleted;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
          // deleted is stored as an integer; any nonzero value reads as true, e.g. 1 gives true
          // and 0 gives false.
          _tmpDeleted = _tmp_2 != 0;
          _tmpIm.setDeleted(_tmpDeleted);
          final int _tmpError;
          _tmpError = _cursor.getInt(_cursorIndexOfError);
          _tmpIm.setError(_tmpError);
          final long _tmpServerId;
          _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
          _tmpIm.setServerId(_tmpServerId);
          final String _tmpXmppThreadId;
          _tmpXmppThreadId = _cursor.getString(_cursorIndexOfXmppThreadId);
          _tmpIm.setXmppThreadId(_tmpXmppThreadId);
          final long _tmpSyncRev;
          _tmpSyncRev = _cursor.getLong(_cursorIndexOfSyncRev);
          _tmpIm.setSyncRev(_tmpSyncRev);
          final String _tmpRemoteAddress;
          _tmpRemoteAddress = _cursor.getString(_cursorIndexOfRemoteAddress);
          _tmpIm.setRemoteAddress(_tmpRemoteAddress);
          final int _tmpFileTransferState;
          _tmpFileTransferState = _cursor.getInt(_cursorIndexOfFileTransferState);
          _tmpIm.setFileTransferState(_tmpFileTransferState);
          final String _tmpFilePath;
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
          _tmpIm.setFilePath(_tmpFilePath);
          final long _tmpFileSize;
          _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
          _tmpIm.setFileSize(_tmpFileSize);
          final boolean _tmpSwiped;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfSwiped);
          // swiped follows the same integer-to-boolean rule as deleted.
          _tmpSwiped = _tmp_3 != 0;
          _tmpIm.setSwiped(_tmpSwiped);
        }  else  {
          _tmpIm = null;
        }
        // Each cursor row yields one merge object holding both parts, so a request appears once
        // per joined message row.
        _item = new ImSyncEntMerge();
        _item.requset = _tmpRequset;
        _item.im = _tmpIm;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SyncRequestEntity> getAllByIds(final List<Long> ids) {
    // The SQL is built per call because the IN list needs one placeholder per id.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM sync_requests WHERE id IN (");
    final int _inputSize = ids.size();
    // Writes one placeholder per id, e.g. ids [5, 9, 12] give "id IN (?,?,?)" with three arguments
    // to bind.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size because the IN list holds the only placeholders.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null element binds NULL, which never equals any id, so it matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      // Advances to the next position so each id fills its own placeholder in list order.
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("record_id");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
      final int _cursorIndexOfRecordType = _cursor.getColumnIndexOrThrow("record_type");
      final int _cursorIndexOfRequestType = _cursor.getColumnIndexOrThrow("request_type");
      final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
      // Rows come in SQLite's order, not the order of ids; ids with no row are simply absent, and
      // a repeated id still yields its row once.
      final List<SyncRequestEntity> _result = new ArrayList<SyncRequestEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SyncRequestEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        final long _tmpRequestId;
        _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
        final RecordType _tmpRecordType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfRecordType);
        _tmpRecordType = __recordTypeConverter.toActionType(_tmp);
        final RequestType _tmpRequestType;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfRequestType);
        _tmpRequestType = __requestTypeConverter.toActionType(_tmp_1);
        final int _tmpTryCount;
        _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
        _item_1 = new SyncRequestEntity(_tmpId,_tmpRecordId,_tmpRequestId,_tmpRecordType,_tmpRequestType,_tmpTryCount);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
