/*
 * Stores, updates, deletes and reads the rows of the remote_sync_requests table through Room, and
 * reads them joined with calllog rows. Every write runs synchronously inside its own database
 * transaction, and most writes reuse one compiled statement each. Every read returns an RxJava
 * Maybe or Single whose query runs only when it is subscribed. Each query row is mapped to a
 * SyncEntity, a CallLogEntity, or a CallLogSyncReq or CallLogAllSyncReq wrapper, with Action and
 * CallType stored as strings through the converter fields. getJoinedByCallLogId works in two
 * steps: it loads one calllog row, then fetchRemoteSyncRequestsForCallLogs fills that row's item
 * list with every sync row that points at it.
 */
package com.lanvino.common.controller.calllog.db.synctable;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.db.calllogtable.CallType;
import com.lanvino.common.controller.calllog.db.calllogtable.CallTypeConverter;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncDao_Impl implements SyncDao {
  // Database that every statement, query and transaction in this class runs against; the adapters
  // and shared statements below are all bound to this same instance in the constructor.
  private final RoomDatabase __db;

  // Inserts one entity or a list of entities and returns the new row ids; the put overloads use
  // it.
  private final EntityInsertionAdapter __insertionAdapterOfSyncEntity;

  // Deletes by sync_id only, so any other fields of the entity passed to delete are ignored.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSyncEntity;

  // Rewrites every column of the row whose sync_id equals the entity's id; the update overloads
  // use it and return its changed-row count.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSyncEntity;

  // Reusable compiled statement with no parameters that deleteAll acquires and must release after
  // each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable compiled statement with one long parameter; deleteByReqeustId binds it, runs it and
  // releases it again in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByReqeustId;

  // Reusable compiled statement with a long and a string parameter, matched on both call_log_id
  // and action.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBy;

  // Same filter as the deleteBy statement, plus the fixed condition request_id = -1, so it only
  // removes rows still carrying that value.
  private final SharedSQLiteStatement __preparedStmtOfDeletePendingBy;

  // Turns Action values into the strings stored in the action column and back; every bind and
  // every read of that column goes through this one instance.
  private final ActionConverter __actionConverter = new ActionConverter();

  // Turns the callType column string into a CallType when calllog rows are read in the joined
  // queries; this class never writes calllog rows, so only the reading direction is used.
  private final CallTypeConverter __callTypeConverter = new CallTypeConverter();

  // Only builds the adapter and statement holder objects. Their SQL text comes from createQuery,
  // which Room calls when a statement is first compiled, so constructing this class does no
  // database work.
  public SyncDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncEntity = new EntityInsertionAdapter<SyncEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL instead of 0 in sync_id; for example an entity with id 0 binds
        // NULL, while id 7 binds 7. OR FAIL makes a constraint violation throw from the insert,
        // and the caller's transaction is then ended without being marked successful.
        return "INSERT OR FAIL INTO `remote_sync_requests`(`sync_id`,`call_log_id`,`request_id`,`action`,`try_count`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncEntity value) {
        // Bind positions 1 to 5 follow the column order listed in the INSERT text; moving a column
        // in the SQL means renumbering these binds to match.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCallLogId());
        stmt.bindLong(3, value.getRequestId());
        final String _tmp;
        // A null string from the converter is bound as SQL NULL, because bindString does not
        // accept null.
        _tmp = __actionConverter.fromActionType(value.getAction());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        // try_count is bound as a long even though it is read back with getInt in the queries
        // below.
        stmt.bindLong(5, value.getTryCount());
      }
    };
    this.__deletionAdapterOfSyncEntity = new EntityDeletionOrUpdateAdapter<SyncEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key is used to pick the row, so deleting an entity whose id is not in
        // the table changes nothing and raises no error.
        return "DELETE FROM `remote_sync_requests` WHERE `sync_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncEntity value) {
        // The single placeholder takes the entity id; no other field is read.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSyncEntity = new EntityDeletionOrUpdateAdapter<SyncEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure undo just this statement and throw. sync_id is both
        // set and matched, and both receive the same id, so the key itself never changes through
        // this adapter.
        return "UPDATE OR ABORT `remote_sync_requests` SET `sync_id` = ?,`call_log_id` = ?,`request_id` = ?,`action` = ?,`try_count` = ? WHERE `sync_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncEntity value) {
        // Positions 1 to 5 fill the SET list in column order.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCallLogId());
        stmt.bindLong(3, value.getRequestId());
        final String _tmp;
        _tmp = __actionConverter.fromActionType(value.getAction());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        stmt.bindLong(5, value.getTryCount());
        // Position 6 is the WHERE key. It repeats the id from position 1, so an entity with id 12
        // rewrites the row whose sync_id is 12, and it changes no row if 12 does not exist.
        stmt.bindLong(6, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row of the table unconditionally.
        final String _query = "DELETE FROM remote_sync_requests";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByReqeustId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The == here is SQLite's equality operator and means the same as =.
        final String _query = "DELETE FROM remote_sync_requests WHERE request_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // If the action converts to NULL, the comparison action = NULL is never true in SQL, so
        // nothing is deleted.
        final String _query = "DELETE FROM remote_sync_requests WHERE call_log_id = ? AND `action` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePendingBy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // request_id = -1 is a literal in the SQL and not a parameter, so this statement only ever
        // touches rows holding exactly -1.
        final String _query = "DELETE FROM remote_sync_requests WHERE call_log_id = ? AND `action` = ? AND request_id = -1";
        return _query;
      }
    };
  }

  @Override
  public long put(SyncEntity syncEntity) {
    // Opening the transaction before the insert means a failed insert is rolled back by
    // endTransaction instead of being committed.
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted row; for a row whose sync_id became NULL through
      // nullif, this is the key value SQLite assigned.
      long _result = __insertionAdapterOfSyncEntity.insertAndReturnId(syncEntity);
      // Marking success only after the insert returns means any exception skips this line, and the
      // finally block then rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on both the success path and the exception path; without it the transaction would
      // stay open on this thread.
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> put(List<SyncEntity> syncEntity) {
    __db.beginTransaction();
    try {
      // All rows go in inside one transaction, so one failing row throws and rolls back the rows
      // inserted before it in the same call. The returned ids are in the same order as the input
      // list.
      List<Long> _result = __insertionAdapterOfSyncEntity.insertAndReturnIdsList(syncEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(SyncEntity syncEntity) {
    __db.beginTransaction();
    try {
      // The deleted-row count from handle is dropped here, so the caller cannot tell whether a row
      // actually existed.
      __deletionAdapterOfSyncEntity.handle(syncEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(SyncEntity syncEntity) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows changed: 1 when a row with the entity id exists, 0 when
      // none does.
      _total += __updateAdapterOfSyncEntity.handle(syncEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(List<SyncEntity> syncEntity) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the update once per entity and sums the counts; for example three
      // entities of which two exist gives 2.
      _total += __updateAdapterOfSyncEntity.handleMultiple(syncEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction starts and is released in the
    // finally block, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released only after endTransaction, so the statement stays held for the whole transaction;
      // skipping this release would leave the shared statement marked as in use.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int deleteByReqeustId(long requestId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByReqeustId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The request id is re-bound on every call, replacing whatever was bound the last time this
      // shared statement was used.
      _stmt.bindLong(_argIndex, requestId);
      // executeUpdateDelete returns how many rows were removed, and that count is the method's
      // result; 0 means no row had that request id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByReqeustId.release(_stmt);
    }
  }

  @Override
  public void deleteBy(long logId, Action action) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBy.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, logId);
      _argIndex = 2;
      final String _tmp;
      // The action goes through the same converter used when rows are inserted, so the stored text
      // and the compared text match.
      _tmp = __actionConverter.fromActionType(action);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp);
      }
      // The affected-row count is ignored, so this method reports nothing about how many rows it
      // removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBy.release(_stmt);
    }
  }

  @Override
  public int deletePendingBy(long logId, Action action) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePendingBy.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, logId);
      _argIndex = 2;
      final String _tmp;
      // Binding order is logId first, then action, matching the order of the placeholders in the
      // SQL.
      _tmp = __actionConverter.fromActionType(action);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp);
      }
      // Returns the number of removed rows; for example two rows for log 5 with this action, one
      // with request_id -1 and one with request_id 30, gives a result of 1.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePendingBy.release(_stmt);
    }
  }

  @Override
  public Maybe<SyncEntity> get(long id) {
    // sync_id is the key the insert and update adapters write, so at most one row can match here.
    final String _sql = "SELECT * FROM remote_sync_requests WHERE sync_id = ?";
    // The statement is acquired and bound when get is called, not at subscribe time, so the id
    // captured is the one passed to this call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Maybe.fromCallable defers the query until subscription and runs it again on each new
    // subscription. A null return from call makes the Maybe complete without a value.
    return Maybe.fromCallable(new Callable<SyncEntity>() {
      @Override
      public SyncEntity call() throws Exception {
        // The query runs on whichever thread subscribes, because nothing here chooses a scheduler.
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks the column,
          // so the Maybe then ends with an error instead of building a half-filled entity.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("sync_id");
          final int _cursorIndexOfCallLogId = _cursor.getColumnIndexOrThrow("call_log_id");
          final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
          final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
          final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
          final SyncEntity _result;
          // moveToFirst is false on an empty cursor, which gives the null result and so an empty
          // Maybe.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCallLogId;
            _tmpCallLogId = _cursor.getLong(_cursorIndexOfCallLogId);
            final long _tmpRequestId;
            _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
            final Action _tmpAction;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAction);
            // The stored string is turned back into an Action through the same converter that
            // produced it on insert.
            _tmpAction = __actionConverter.toActionType(_tmp);
            final int _tmpTryCount;
            _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
            _result = new SyncEntity(_tmpId,_tmpCallLogId,_tmpRequestId,_tmpAction,_tmpTryCount);
          } else {
            // Null here is how "no such row" reaches the caller, as an empty Maybe rather than an
            // error.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed even when mapping throws, for example when getColumnIndexOrThrow
          // fails.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound statement goes back to Room's statement pool only when this callable is
        // finalized, not after each query.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<SyncEntity>> getByRequestId(long requestId) {
    // Many rows can share a request id, so this method returns a list instead of a single entity.
    final String _sql = "SELECT * FROM remote_sync_requests WHERE request_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, requestId);
    // Single.fromCallable emits the list produced by call; the list is never null here, so when no
    // row matches the Single emits an empty list.
    return Single.fromCallable(new Callable<List<SyncEntity>>() {
      @Override
      public List<SyncEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("sync_id");
          final int _cursorIndexOfCallLogId = _cursor.getColumnIndexOrThrow("call_log_id");
          final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
          final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
          final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
          // Sized from the row count up front, so adding rows to the list does not need to grow
          // it.
          final List<SyncEntity> _result = new ArrayList<SyncEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so every row is visited once, in the order the
          // database returns them.
          while(_cursor.moveToNext()) {
            final SyncEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCallLogId;
            _tmpCallLogId = _cursor.getLong(_cursorIndexOfCallLogId);
            final long _tmpRequestId;
            _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
            final Action _tmpAction;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAction);
            _tmpAction = __actionConverter.toActionType(_tmp);
            final int _tmpTryCount;
            _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
            _item = new SyncEntity(_tmpId,_tmpCallLogId,_tmpRequestId,_tmpAction,_tmpTryCount);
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
  public Maybe<CallLogAllSyncReq> getJoinedByCallLogId(long callLogId) {
    // Only calllog is queried here; the related sync rows are loaded afterwards by
    // fetchRemoteSyncRequestsForCallLogs using the ids collected below.
    final String _sql = "SELECT * FROM calllog WHERE calllog.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, callLogId);
    // Completes empty when no calllog row has that id; otherwise it emits a wrapper holding the
    // log and its list of sync rows.
    return Maybe.fromCallable(new Callable<CallLogAllSyncReq>() {
      @Override
      public CallLogAllSyncReq call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Maps each calllog id to the list that will hold its sync rows. The same list object is
          // stored both here and in the result, so filling the map later also fills the result.
          final ArrayMap<Long, ArrayList<SyncEntity>> _collectionItems = new ArrayMap<Long, ArrayList<SyncEntity>>();
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final int _cursorIndexOfVideoCall = _cursor.getColumnIndexOrThrow("videoCall");
          final CallLogAllSyncReq _result;
          if (_cursor.moveToFirst()) {
            final CallLogEntity _tmpCallLog;
            // The CallLogEntity is built unless every one of its columns is NULL; a row with at
            // least one non-null column, such as just an id, still produces an entity.
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfNumber) && _cursor.isNull(_cursorIndexOfCallType) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfDurationSeconds) && _cursor.isNull(_cursorIndexOfProvisioningUser) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfAccountUsername) && _cursor.isNull(_cursorIndexOfAccountDomain) && _cursor.isNull(_cursorIndexOfRemoteDomain) && _cursor.isNull(_cursorIndexOfRemoteName) && _cursor.isNull(_cursorIndexOfRecordFileName) && _cursor.isNull(_cursorIndexOfForwardedTo) && _cursor.isNull(_cursorIndexOfHostedCollab) && _cursor.isNull(_cursorIndexOfExternalId) && _cursor.isNull(_cursorIndexOfUnread) && _cursor.isNull(_cursorIndexOfUniqueId) && _cursor.isNull(_cursorIndexOfServerId) && _cursor.isNull(_cursorIndexOfSyncRevision) && _cursor.isNull(_cursorIndexOfDeviceName) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfVideoCall))) {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpNumber;
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
              final CallType _tmpCallType;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfCallType);
              // The callType text is mapped to a CallType through the converter held in the field,
              // not parsed here.
              _tmpCallType = __callTypeConverter.toCallType(_tmp);
              final long _tmpDate;
              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
              final int _tmpDurationSeconds;
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
              final String _tmpProvisioningUser;
              _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
              final int _tmpAccountId;
              _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
              final String _tmpAccountUsername;
              _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
              final String _tmpAccountDomain;
              _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
              final String _tmpRemoteDomain;
              _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
              final String _tmpRemoteName;
              _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
              final String _tmpRecordFileName;
              _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
              final String _tmpForwardedTo;
              _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
              final boolean _tmpHostedCollab;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfHostedCollab);
              // Booleans are stored as integers, and any value other than 0 reads as true, so 2
              // would also become true.
              _tmpHostedCollab = _tmp_1 != 0;
              final String _tmpExternalId;
              _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
              final boolean _tmpUnread;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfUnread);
              _tmpUnread = _tmp_2 != 0;
              final String _tmpUniqueId;
              _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
              final long _tmpServerId;
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
              final long _tmpSyncRevision;
              _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
              final String _tmpDeviceName;
              _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
              final boolean _tmpDeleted;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
              _tmpDeleted = _tmp_3 != 0;
              final boolean _tmpVideoCall;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfVideoCall);
              _tmpVideoCall = _tmp_4 != 0;
              _tmpCallLog = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
            } else {
              _tmpCallLog = null;
            }
            // The wrapper is created even when the calllog columns were all NULL, in which case
            // its callLog is null.
            _result = new CallLogAllSyncReq();
            // Without a non-null id there is no key to look up sync rows, so items is left as it
            // is and no list is registered.
            if (!_cursor.isNull(_cursorIndexOfId)) {
              final Long _tmpKey;
              _tmpKey = _cursor.getLong(_cursorIndexOfId);
              // Checks for an existing list before creating one, so a repeated id shares one list
              // instead of replacing it.
              ArrayList<SyncEntity> _tmpItemsList = _collectionItems.get(_tmpKey);
              if (_tmpItemsList == null) {
                _tmpItemsList = new ArrayList<SyncEntity>();
                _collectionItems.put(_tmpKey, _tmpItemsList);
              }
              // The result points at the same list that stays in the map, and that list is still
              // empty at this point.
              _result.items = _tmpItemsList;
            }
            // Set after the items list so both halves of the wrapper come from the same cursor
            // row.
            _result.callLog = _tmpCallLog;
          } else {
            _result = null;
          }
          // Runs after the wrapper is built and fills its items list in place; on an empty cursor
          // the map is empty and the call returns without querying.
          fetchRemoteSyncRequestsForCallLogs(_collectionItems);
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
  public Maybe<CallLogSyncReq> getJoinedByCallLogAndSyncId(long syncId, long callLogId) {
    // The WHERE clause filters each table by its own id and does not compare call_log_id with
    // calllog.id, so a row comes back whenever both the sync row and the calllog row exist.
    final String _sql = "SELECT * FROM calllog, remote_sync_requests WHERE remote_sync_requests.sync_id = ? AND calllog.id = ?";
    // Two placeholders: the first is sync_id and the second is calllog.id, which is the reverse of
    // how the names read in the method title.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // syncId goes to position 1 and callLogId to position 2, matching the order of the
    // placeholders in the SQL text.
    _statement.bindLong(_argIndex, syncId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, callLogId);
    return Maybe.fromCallable(new Callable<CallLogSyncReq>() {
      @Override
      public CallLogSyncReq call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final int _cursorIndexOfVideoCall = _cursor.getColumnIndexOrThrow("videoCall");
          // The suffix _1 separates the sync table's id index from the calllog id index above; the
          // two are found by their different column names, id and sync_id.
          final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("sync_id");
          final int _cursorIndexOfCallLogId = _cursor.getColumnIndexOrThrow("call_log_id");
          final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
          final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
          final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
          final CallLogSyncReq _result;
          // Only the first row is read, and with at most one row per table matching this filter
          // there is nothing further to read.
          if (_cursor.moveToFirst()) {
            final CallLogEntity _tmpCallLog;
            // Same all-columns-NULL test as the other joined reads: the log is null only when
            // every calllog column in the row is NULL.
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfNumber) && _cursor.isNull(_cursorIndexOfCallType) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfDurationSeconds) && _cursor.isNull(_cursorIndexOfProvisioningUser) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfAccountUsername) && _cursor.isNull(_cursorIndexOfAccountDomain) && _cursor.isNull(_cursorIndexOfRemoteDomain) && _cursor.isNull(_cursorIndexOfRemoteName) && _cursor.isNull(_cursorIndexOfRecordFileName) && _cursor.isNull(_cursorIndexOfForwardedTo) && _cursor.isNull(_cursorIndexOfHostedCollab) && _cursor.isNull(_cursorIndexOfExternalId) && _cursor.isNull(_cursorIndexOfUnread) && _cursor.isNull(_cursorIndexOfUniqueId) && _cursor.isNull(_cursorIndexOfServerId) && _cursor.isNull(_cursorIndexOfSyncRevision) && _cursor.isNull(_cursorIndexOfDeviceName) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfVideoCall))) {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpNumber;
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
              final CallType _tmpCallType;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfCallType);
              _tmpCallType = __callTypeConverter.toCallType(_tmp);
              final long _tmpDate;
              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
              final int _tmpDurationSeconds;
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
              final String _tmpProvisioningUser;
              _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
              final int _tmpAccountId;
              _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
              final String _tmpAccountUsername;
              _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
              final String _tmpAccountDomain;
              _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
              final String _tmpRemoteDomain;
              _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
              final String _tmpRemoteName;
              _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
              final String _tmpRecordFileName;
              _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
              final String _tmpForwardedTo;
              _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
              final boolean _tmpHostedCollab;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfHostedCollab);
              _tmpHostedCollab = _tmp_1 != 0;
              final String _tmpExternalId;
              _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
              final boolean _tmpUnread;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfUnread);
              _tmpUnread = _tmp_2 != 0;
              final String _tmpUniqueId;
              _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
              final long _tmpServerId;
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
              final long _tmpSyncRevision;
              _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
              final String _tmpDeviceName;
              _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
              final boolean _tmpDeleted;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
              _tmpDeleted = _tmp_3 != 0;
              final boolean _tmpVideoCall;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfVideoCall);
              _tmpVideoCall = _tmp_4 != 0;
              _tmpCallLog = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
            } else {
              _tmpCallLog = null;
            }
            final SyncEntity _tmpItem;
            // The sync half is built unless all five of its columns are NULL, so callLog and item
            // are set independently of each other.
            if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfCallLogId) && _cursor.isNull(_cursorIndexOfRequestId) && _cursor.isNull(_cursorIndexOfAction) && _cursor.isNull(_cursorIndexOfTryCount))) {
              final long _tmpId_1;
              _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
              final long _tmpCallLogId;
              _tmpCallLogId = _cursor.getLong(_cursorIndexOfCallLogId);
              final long _tmpRequestId;
              _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
              final Action _tmpAction;
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfAction);
              _tmpAction = __actionConverter.toActionType(_tmp_5);
              final int _tmpTryCount;
              _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
              _tmpItem = new SyncEntity(_tmpId_1,_tmpCallLogId,_tmpRequestId,_tmpAction,_tmpTryCount);
            } else {
              _tmpItem = null;
            }
            // The wrapper is always created once a row exists, even when both halves came out
            // null.
            _result = new CallLogSyncReq();
            _result.callLog = _tmpCallLog;
            _result.item = _tmpItem;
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
  public Single<List<CallLogSyncReq>> getAllJoinedItemsBy(String provisioningUser) {
    // The comma join with calllog.id = call_log_id keeps only sync rows whose calllog row exists
    // and belongs to the given provisioning user.
    final String _sql = "\n        SELECT * FROM calllog, remote_sync_requests\n        WHERE calllog.id = remote_sync_requests.call_log_id AND\n              calllog.provisioningUser = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null user is bound as SQL NULL, and provisioningUser = NULL is never true, so a null
    // argument gives an empty list.
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    // Emits one list per subscription; calllog rows without sync rows do not appear, while a
    // calllog row with three sync rows appears three times.
    return Single.fromCallable(new Callable<List<CallLogSyncReq>>() {
      @Override
      public List<CallLogSyncReq> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final int _cursorIndexOfVideoCall = _cursor.getColumnIndexOrThrow("videoCall");
          final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("sync_id");
          final int _cursorIndexOfCallLogId = _cursor.getColumnIndexOrThrow("call_log_id");
          final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
          final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
          final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
          // Each cursor row becomes one wrapper pairing a calllog with one of its sync rows.
          final List<CallLogSyncReq> _result = new ArrayList<CallLogSyncReq>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CallLogSyncReq _item;
            final CallLogEntity _tmpCallLog;
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfNumber) && _cursor.isNull(_cursorIndexOfCallType) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfDurationSeconds) && _cursor.isNull(_cursorIndexOfProvisioningUser) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfAccountUsername) && _cursor.isNull(_cursorIndexOfAccountDomain) && _cursor.isNull(_cursorIndexOfRemoteDomain) && _cursor.isNull(_cursorIndexOfRemoteName) && _cursor.isNull(_cursorIndexOfRecordFileName) && _cursor.isNull(_cursorIndexOfForwardedTo) && _cursor.isNull(_cursorIndexOfHostedCollab) && _cursor.isNull(_cursorIndexOfExternalId) && _cursor.isNull(_cursorIndexOfUnread) && _cursor.isNull(_cursorIndexOfUniqueId) && _cursor.isNull(_cursorIndexOfServerId) && _cursor.isNull(_cursorIndexOfSyncRevision) && _cursor.isNull(_cursorIndexOfDeviceName) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfVideoCall))) {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpNumber;
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
              final CallType _tmpCallType;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfCallType);
              _tmpCallType = __callTypeConverter.toCallType(_tmp);
              final long _tmpDate;
              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
              final int _tmpDurationSeconds;
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
              final String _tmpProvisioningUser;
              _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
              final int _tmpAccountId;
              _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
              final String _tmpAccountUsername;
              _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
              final String _tmpAccountDomain;
              _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
              final String _tmpRemoteDomain;
              _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
              final String _tmpRemoteName;
              _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
              final String _tmpRecordFileName;
              _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
              final String _tmpForwardedTo;
              _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
              final boolean _tmpHostedCollab;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfHostedCollab);
              _tmpHostedCollab = _tmp_1 != 0;
              final String _tmpExternalId;
              _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
              final boolean _tmpUnread;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfUnread);
              _tmpUnread = _tmp_2 != 0;
              final String _tmpUniqueId;
              _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
              final long _tmpServerId;
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
              final long _tmpSyncRevision;
              _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
              final String _tmpDeviceName;
              _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
              final boolean _tmpDeleted;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
              _tmpDeleted = _tmp_3 != 0;
              final boolean _tmpVideoCall;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfVideoCall);
              _tmpVideoCall = _tmp_4 != 0;
              _tmpCallLog = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
            } else {
              _tmpCallLog = null;
            }
            final SyncEntity _tmpItem;
            // Each sync row carries its own call_log_id, which the join has already made equal to
            // the paired log's id.
            if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfCallLogId) && _cursor.isNull(_cursorIndexOfRequestId) && _cursor.isNull(_cursorIndexOfAction) && _cursor.isNull(_cursorIndexOfTryCount))) {
              final long _tmpId_1;
              _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
              final long _tmpCallLogId;
              _tmpCallLogId = _cursor.getLong(_cursorIndexOfCallLogId);
              final long _tmpRequestId;
              _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
              final Action _tmpAction;
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfAction);
              _tmpAction = __actionConverter.toActionType(_tmp_5);
              final int _tmpTryCount;
              _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
              _tmpItem = new SyncEntity(_tmpId_1,_tmpCallLogId,_tmpRequestId,_tmpAction,_tmpTryCount);
            } else {
              _tmpItem = null;
            }
            // A new wrapper per row, so no two list entries share a CallLogSyncReq object.
            _item = new CallLogSyncReq();
            _item.callLog = _tmpCallLog;
            _item.item = _tmpItem;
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
  public Maybe<CallLogSyncReq> getByActionAndLogId(long callLogId, Action action,
      String provisioningUser) {
    // The INNER JOIN keeps only pairs where the sync row points at the log. The three filters then
    // limit it to one log, one action and one provisioning user.
    final String _sql = "\n        SELECT * FROM calllog\n        INNER JOIN remote_sync_requests\n        ON calllog.id = remote_sync_requests.call_log_id\n        WHERE remote_sync_requests.call_log_id = ? AND\n              remote_sync_requests.`action` = ? AND\n              calllog.provisioningUser = ?";
    // Three placeholders, bound in the order call_log_id, action and provisioningUser.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, callLogId);
    _argIndex = 2;
    final String _tmp;
    // A null conversion binds NULL, which makes the action filter match nothing, so the Maybe
    // completes empty.
    _tmp = __actionConverter.fromActionType(action);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 3;
    // A null user is also bound as NULL and likewise matches no row.
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    return Maybe.fromCallable(new Callable<CallLogSyncReq>() {
      @Override
      public CallLogSyncReq call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final int _cursorIndexOfVideoCall = _cursor.getColumnIndexOrThrow("videoCall");
          final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("sync_id");
          final int _cursorIndexOfCallLogId = _cursor.getColumnIndexOrThrow("call_log_id");
          final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
          final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
          final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
          final CallLogSyncReq _result;
          // If several sync rows share this log and action, only the first one the database
          // returns is used and the rest are ignored.
          if (_cursor.moveToFirst()) {
            final CallLogEntity _tmpCallLog;
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfNumber) && _cursor.isNull(_cursorIndexOfCallType) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfDurationSeconds) && _cursor.isNull(_cursorIndexOfProvisioningUser) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfAccountUsername) && _cursor.isNull(_cursorIndexOfAccountDomain) && _cursor.isNull(_cursorIndexOfRemoteDomain) && _cursor.isNull(_cursorIndexOfRemoteName) && _cursor.isNull(_cursorIndexOfRecordFileName) && _cursor.isNull(_cursorIndexOfForwardedTo) && _cursor.isNull(_cursorIndexOfHostedCollab) && _cursor.isNull(_cursorIndexOfExternalId) && _cursor.isNull(_cursorIndexOfUnread) && _cursor.isNull(_cursorIndexOfUniqueId) && _cursor.isNull(_cursorIndexOfServerId) && _cursor.isNull(_cursorIndexOfSyncRevision) && _cursor.isNull(_cursorIndexOfDeviceName) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfVideoCall))) {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpNumber;
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
              final CallType _tmpCallType;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfCallType);
              _tmpCallType = __callTypeConverter.toCallType(_tmp_1);
              final long _tmpDate;
              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
              final int _tmpDurationSeconds;
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
              final String _tmpProvisioningUser;
              _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
              final int _tmpAccountId;
              _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
              final String _tmpAccountUsername;
              _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
              final String _tmpAccountDomain;
              _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
              final String _tmpRemoteDomain;
              _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
              final String _tmpRemoteName;
              _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
              final String _tmpRecordFileName;
              _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
              final String _tmpForwardedTo;
              _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
              final boolean _tmpHostedCollab;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfHostedCollab);
              _tmpHostedCollab = _tmp_2 != 0;
              final String _tmpExternalId;
              _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
              final boolean _tmpUnread;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfUnread);
              _tmpUnread = _tmp_3 != 0;
              final String _tmpUniqueId;
              _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
              final long _tmpServerId;
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
              final long _tmpSyncRevision;
              _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
              final String _tmpDeviceName;
              _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
              final boolean _tmpDeleted;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfDeleted);
              _tmpDeleted = _tmp_4 != 0;
              final boolean _tmpVideoCall;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfVideoCall);
              _tmpVideoCall = _tmp_5 != 0;
              _tmpCallLog = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
            } else {
              _tmpCallLog = null;
            }
            final SyncEntity _tmpItem;
            // The INNER JOIN guarantees a matching sync row, so this all-NULL check only fails
            // when the stored row itself holds only NULLs.
            if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfCallLogId) && _cursor.isNull(_cursorIndexOfRequestId) && _cursor.isNull(_cursorIndexOfAction) && _cursor.isNull(_cursorIndexOfTryCount))) {
              final long _tmpId_1;
              _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
              final long _tmpCallLogId;
              _tmpCallLogId = _cursor.getLong(_cursorIndexOfCallLogId);
              final long _tmpRequestId;
              _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
              final Action _tmpAction;
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfAction);
              _tmpAction = __actionConverter.toActionType(_tmp_6);
              final int _tmpTryCount;
              _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
              _tmpItem = new SyncEntity(_tmpId_1,_tmpCallLogId,_tmpRequestId,_tmpAction,_tmpTryCount);
            } else {
              _tmpItem = null;
            }
            _result = new CallLogSyncReq();
            _result.callLog = _tmpCallLog;
            _result.item = _tmpItem;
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
  public Maybe<CallLogSyncReq> getByActionAndLogIdBlocking(long callLogId, Action action,
      String provisioningUser) {
    // Same SQL, binding and mapping as getByActionAndLogId. It also returns a deferred Maybe, so
    // the query runs on whichever thread subscribes.
    final String _sql = "\n        SELECT * FROM calllog\n        INNER JOIN remote_sync_requests\n        ON calllog.id = remote_sync_requests.call_log_id\n        WHERE remote_sync_requests.call_log_id = ? AND\n              remote_sync_requests.`action` = ? AND\n              calllog.provisioningUser = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, callLogId);
    _argIndex = 2;
    final String _tmp;
    _tmp = __actionConverter.fromActionType(action);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 3;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    // Nothing in this callable waits or schedules; the caller decides whether to subscribe
    // synchronously or on another thread.
    return Maybe.fromCallable(new Callable<CallLogSyncReq>() {
      @Override
      public CallLogSyncReq call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("number");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
          final int _cursorIndexOfProvisioningUser = _cursor.getColumnIndexOrThrow("provisioningUser");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
          final int _cursorIndexOfAccountUsername = _cursor.getColumnIndexOrThrow("accountUsername");
          final int _cursorIndexOfAccountDomain = _cursor.getColumnIndexOrThrow("accountDomain");
          final int _cursorIndexOfRemoteDomain = _cursor.getColumnIndexOrThrow("remoteDomain");
          final int _cursorIndexOfRemoteName = _cursor.getColumnIndexOrThrow("remoteName");
          final int _cursorIndexOfRecordFileName = _cursor.getColumnIndexOrThrow("recordFileName");
          final int _cursorIndexOfForwardedTo = _cursor.getColumnIndexOrThrow("forwardedTo");
          final int _cursorIndexOfHostedCollab = _cursor.getColumnIndexOrThrow("hostedCollab");
          final int _cursorIndexOfExternalId = _cursor.getColumnIndexOrThrow("externalId");
          final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("uniqueId");
          final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("serverId");
          final int _cursorIndexOfSyncRevision = _cursor.getColumnIndexOrThrow("syncRevision");
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
          final int _cursorIndexOfVideoCall = _cursor.getColumnIndexOrThrow("videoCall");
          final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("sync_id");
          final int _cursorIndexOfCallLogId = _cursor.getColumnIndexOrThrow("call_log_id");
          final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
          final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
          final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
          final CallLogSyncReq _result;
          if (_cursor.moveToFirst()) {
            final CallLogEntity _tmpCallLog;
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfNumber) && _cursor.isNull(_cursorIndexOfCallType) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfDurationSeconds) && _cursor.isNull(_cursorIndexOfProvisioningUser) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfAccountUsername) && _cursor.isNull(_cursorIndexOfAccountDomain) && _cursor.isNull(_cursorIndexOfRemoteDomain) && _cursor.isNull(_cursorIndexOfRemoteName) && _cursor.isNull(_cursorIndexOfRecordFileName) && _cursor.isNull(_cursorIndexOfForwardedTo) && _cursor.isNull(_cursorIndexOfHostedCollab) && _cursor.isNull(_cursorIndexOfExternalId) && _cursor.isNull(_cursorIndexOfUnread) && _cursor.isNull(_cursorIndexOfUniqueId) && _cursor.isNull(_cursorIndexOfServerId) && _cursor.isNull(_cursorIndexOfSyncRevision) && _cursor.isNull(_cursorIndexOfDeviceName) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfVideoCall))) {
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpNumber;
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
              final CallType _tmpCallType;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfCallType);
              _tmpCallType = __callTypeConverter.toCallType(_tmp_1);
              final long _tmpDate;
              _tmpDate = _cursor.getLong(_cursorIndexOfDate);
              final int _tmpDurationSeconds;
              _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
              final String _tmpProvisioningUser;
              _tmpProvisioningUser = _cursor.getString(_cursorIndexOfProvisioningUser);
              final int _tmpAccountId;
              _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
              final String _tmpAccountUsername;
              _tmpAccountUsername = _cursor.getString(_cursorIndexOfAccountUsername);
              final String _tmpAccountDomain;
              _tmpAccountDomain = _cursor.getString(_cursorIndexOfAccountDomain);
              final String _tmpRemoteDomain;
              _tmpRemoteDomain = _cursor.getString(_cursorIndexOfRemoteDomain);
              final String _tmpRemoteName;
              _tmpRemoteName = _cursor.getString(_cursorIndexOfRemoteName);
              final String _tmpRecordFileName;
              _tmpRecordFileName = _cursor.getString(_cursorIndexOfRecordFileName);
              final String _tmpForwardedTo;
              _tmpForwardedTo = _cursor.getString(_cursorIndexOfForwardedTo);
              final boolean _tmpHostedCollab;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfHostedCollab);
              _tmpHostedCollab = _tmp_2 != 0;
              final String _tmpExternalId;
              _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
              final boolean _tmpUnread;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfUnread);
              _tmpUnread = _tmp_3 != 0;
              final String _tmpUniqueId;
              _tmpUniqueId = _cursor.getString(_cursorIndexOfUniqueId);
              final long _tmpServerId;
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
              final long _tmpSyncRevision;
              _tmpSyncRevision = _cursor.getLong(_cursorIndexOfSyncRevision);
              final String _tmpDeviceName;
              _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
              final boolean _tmpDeleted;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfDeleted);
              _tmpDeleted = _tmp_4 != 0;
              final boolean _tmpVideoCall;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfVideoCall);
              _tmpVideoCall = _tmp_5 != 0;
              _tmpCallLog = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
            } else {
              _tmpCallLog = null;
            }
            final SyncEntity _tmpItem;
            if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfCallLogId) && _cursor.isNull(_cursorIndexOfRequestId) && _cursor.isNull(_cursorIndexOfAction) && _cursor.isNull(_cursorIndexOfTryCount))) {
              final long _tmpId_1;
              _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
              final long _tmpCallLogId;
              _tmpCallLogId = _cursor.getLong(_cursorIndexOfCallLogId);
              final long _tmpRequestId;
              _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
              final Action _tmpAction;
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfAction);
              _tmpAction = __actionConverter.toActionType(_tmp_6);
              final int _tmpTryCount;
              _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
              _tmpItem = new SyncEntity(_tmpId_1,_tmpCallLogId,_tmpRequestId,_tmpAction,_tmpTryCount);
            } else {
              _tmpItem = null;
            }
            _result = new CallLogSyncReq();
            _result.callLog = _tmpCallLog;
            _result.item = _tmpItem;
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
  public void deletePendingBy(List<Long> callLogIds, Action action) {
    // The SQL is assembled per call because the IN list needs one placeholder per id; for example
    // ids [4, 9, 12] give IN (?,?,?) AND `action` = ? AND request_id = -1.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM remote_sync_requests WHERE call_log_id IN (");
    final int _inputSize = callLogIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND `action` = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND request_id = -1");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh each call and not shared, because the placeholder count changes with the list
    // size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Ids go into positions 1 through n in list order; a null element is bound as NULL, which
    // matches no call_log_id in the IN list.
    for (Long _item : callLogIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The action always takes the slot right after the ids: with three ids it is bound at position
    // 4.
    _argIndex = 1 + _inputSize;
    final String _tmp;
    _tmp = __actionConverter.fromActionType(action);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    // The transaction is opened only after binding, so binding and compiling happen outside it,
    // while the delete itself commits or rolls back as one unit.
    __db.beginTransaction();
    try {
      // The number of removed rows is not returned by this overload, unlike the single-id
      // deletePendingBy.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Fills the lists already held as map values with every sync row whose call_log_id is a key of
  // the map. It changes the lists in place and adds no keys, so callers see the rows through the
  // list references they kept.
  private void fetchRemoteSyncRequestsForCallLogs(
      final ArrayMap<Long, ArrayList<SyncEntity>> _map) {
    // The key set is read before the size check; an empty map returns at once and sends no query.
    final Set<Long> __mapKeys = _map.keySet();
    if (__mapKeys.isEmpty()) {
      return;
    }
    // Query in chunks so that no statement exceeds SQLite's bind parameter limit.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Each chunk holds at most MAX_BIND_PARAMETER_CNT keys and shares the same list objects as
      // the outer map, so filling a chunk fills the caller's lists. For example 2100 keys with a
      // limit of 999 are processed as chunks of 999, 999 and 102.
      ArrayMap<Long, ArrayList<SyncEntity>> _tmpInnerMap = new ArrayMap<Long, ArrayList<SyncEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Walks the ArrayMap by index, copying each key with its existing list instead of creating
        // new lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is handled right away by a recursive call, which is below the limit and so
        // takes the direct query path; the counter then restarts with a fresh map.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          fetchRemoteSyncRequestsForCallLogs(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<Long, ArrayList<SyncEntity>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Handles the last partial chunk; when the key count is an exact multiple of the limit,
      // _tmpIndex is 0 here and no empty query is sent.
      if(_tmpIndex > 0) {
        fetchRemoteSyncRequestsForCallLogs(_tmpInnerMap);
      }
      // Returning here keeps the large map from also running the single-query path below with too
      // many parameters.
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects the sync columns explicitly, so the column names read below are the ones listed
    // here.
    _stringBuilder.append("SELECT `sync_id`,`call_log_id`,`request_id`,`action`,`try_count` FROM `remote_sync_requests` WHERE `call_log_id` IN (");
    final int _inputSize = __mapKeys.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    // One bind argument per key and no others, so the argument count equals the number of
    // placeholders appended.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
    int _argIndex = 1;
    // Keys are bound in key-set iteration order; the order does not matter here because the IN
    // test ignores it.
    for (Long _item : __mapKeys) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Unlike the public reads, this query runs directly on the caller's thread, inside whichever
    // callable invoked it.
    final Cursor _cursor = __db.query(_stmt);
    try {
      // getColumnIndex returns -1 instead of throwing when the column is absent, and that case
      // leaves every list unfilled.
      final int _itemKeyIndex = _cursor.getColumnIndex("call_log_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("sync_id");
      final int _cursorIndexOfCallLogId = _cursor.getColumnIndexOrThrow("call_log_id");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("request_id");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfTryCount = _cursor.getColumnIndexOrThrow("try_count");
      while (_cursor.moveToNext()) {
        // A row with a NULL call_log_id has no key to match, so it is skipped rather than filed
        // under id 0.
        if (_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // The long key is boxed to Long for the lookup; a row whose call_log_id is not in the map
        // finds no list and is ignored.
        final ArrayList<SyncEntity> _tmpItemsList = _map.get(_tmpKey);
        if (_tmpItemsList != null) {
          final SyncEntity _item_1;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final long _tmpCallLogId;
          _tmpCallLogId = _cursor.getLong(_cursorIndexOfCallLogId);
          final long _tmpRequestId;
          _tmpRequestId = _cursor.getLong(_cursorIndexOfRequestId);
          final Action _tmpAction;
          final String _tmp;
          _tmp = _cursor.getString(_cursorIndexOfAction);
          _tmpAction = __actionConverter.toActionType(_tmp);
          final int _tmpTryCount;
          _tmpTryCount = _cursor.getInt(_cursorIndexOfTryCount);
          _item_1 = new SyncEntity(_tmpId,_tmpCallLogId,_tmpRequestId,_tmpAction,_tmpTryCount);
          // Rows are appended in cursor order, so a list that already held entries keeps them and
          // gains the new ones after.
          _tmpItemsList.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
