/*
 * Stores and reads push-to-talk call history rows in ptt_call_log, where most operations are
 * scoped by owner. Entities are written through insertion, deletion and update adapters that map
 * PttCallLogEntity fields onto fixed column positions. Two converters turn the session and call
 * types into strings, and seen is stored as 1 or 0. The other writes use shared compiled
 * statements keyed by owner or call type. Every write runs in its own transaction and commits only
 * when setTransactionSuccessful is reached. Reads bind their arguments at call time and return
 * RxJava sources, whose callables rerun the query and rebuild entities from the cursor each time
 * they fire.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the ptt_call_log table. Writes run synchronously in their own transaction; reads
 * return RxJava sources that query when subscribed, and the Flowables query again whenever
 * ptt_call_log changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PttDao_Impl implements PttDao {
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and its binding. It is used by both put methods.
  private final EntityInsertionAdapter __insertionAdapterOfPttCallLogEntity;

  // Used in both directions, from a session type to its string when writing and back when reading.
  // A stored string must therefore map back to the same type.
  private final PttSessionTypeConverter __pttSessionTypeConverter = new PttSessionTypeConverter();

  // Maps PttCallType to the string kept in callType and back. Its toSessionType is the reading
  // direction.
  private final PttCallTypeConverter __pttCallTypeConverter = new PttCallTypeConverter();

  // Deletes by primary key only; the owner of the entity is not checked.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPttCallLogEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPttCallLogEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllAsSeen;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllByType;

  public PttDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPttCallLogEntity = new EntityInsertionAdapter<PttCallLogEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so the database assigns the id. A nonzero id is
        // written as given. OR REPLACE replaces a row that conflicts on a constraint instead of
        // failing the insert.
        return "INSERT OR REPLACE INTO `ptt_call_log`(`id`,`owner`,`sessionType`,`callType`,`createdAt`,`remoteId`,`remoteDisplayName`,`seen`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PttCallLogEntity value) {
        // Positions 1 to 8 follow the column list of the INSERT, so the binding and the column
        // list must change together.
        stmt.bindLong(1, value.getId());
        if (value.getOwner() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOwner());
        }
        final String _tmp;
        _tmp = __pttSessionTypeConverter.fromSessionType(value.getSessionType());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __pttCallTypeConverter.fromCallType(value.getCallType());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        stmt.bindLong(5, value.getCreatedAt());
        if (value.getRemoteId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getRemoteId());
        }
        if (value.getRemoteDisplayName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRemoteDisplayName());
        }
        final int _tmp_2;
        // seen is stored as 1 for true and 0 for false. The readers turn any nonzero value back
        // into true.
        _tmp_2 = value.getSeen() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
      }
    };
    this.__deletionAdapterOfPttCallLogEntity = new EntityDeletionOrUpdateAdapter<PttCallLogEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ptt_call_log` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PttCallLogEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfPttCallLogEntity = new EntityDeletionOrUpdateAdapter<PttCallLogEntity>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is rewritten, and position 9 is the id in the WHERE clause.
        // Because both come from the same entity, an update never moves a row to another id.
        // UPDATE OR ABORT stops the statement on a constraint conflict.
        return "UPDATE OR ABORT `ptt_call_log` SET `id` = ?,`owner` = ?,`sessionType` = ?,`callType` = ?,`createdAt` = ?,`remoteId` = ?,`remoteDisplayName` = ?,`seen` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PttCallLogEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getOwner() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOwner());
        }
        final String _tmp;
        _tmp = __pttSessionTypeConverter.fromSessionType(value.getSessionType());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __pttCallTypeConverter.fromCallType(value.getCallType());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        stmt.bindLong(5, value.getCreatedAt());
        if (value.getRemoteId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getRemoteId());
        }
        if (value.getRemoteDisplayName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRemoteDisplayName());
        }
        final int _tmp_2;
        _tmp_2 = value.getSeen() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        // The WHERE id is bound from the same getId value as position 1.
        stmt.bindLong(9, value.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The owner must also match, so a row belonging to another owner survives. A null owner is
        // compared with =, so it matches nothing.
        final String _query = "DELETE FROM ptt_call_log WHERE id = ? AND owner = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only the given owner's rows; a null owner removes none.
        final String _query = "DELETE FROM ptt_call_log WHERE owner = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllAsSeen = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ptt_call_log SET seen = 1 WHERE owner = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Filters on callType alone, so it removes matching rows of every owner.
        final String _query = "DELETE FROM ptt_call_log WHERE callType = ?";
        return _query;
      }
    };
  }

  @Override
  public long put(PttCallLogEntity entity) {
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the row id of the written row. When the entity's id was 0, this is
      // the newly assigned id.
      long _result = __insertionAdapterOfPttCallLogEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> put(List<PttCallLogEntity> entities) {
    __db.beginTransaction();
    try {
      // Returns one row id per entity, in the list's order. All the inserts share one transaction,
      // so they commit together or not at all.
      List<Long> _result = __insertionAdapterOfPttCallLogEntity.insertAndReturnIdsList(entities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(PttCallLogEntity entity) {
    __db.beginTransaction();
    try {
      // handle runs the id-keyed delete for this one entity.
      __deletionAdapterOfPttCallLogEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(List<PttCallLogEntity> entities) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the same delete once per entity, all inside this single transaction.
      __deletionAdapterOfPttCallLogEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(PttCallLogEntity entity) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows changed: 0 when no row has the entity's id, 1 when one
      // does.
      _total += __updateAdapterOfPttCallLogEntity.handle(entity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(List<PttCallLogEntity> entities) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // The total is the sum of rows changed across all entities. For example, three entities of
      // which one has no row give 2.
      _total += __updateAdapterOfPttCallLogEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(long id, String owner) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The id alone does not select the row; the owner bound at position 2 must also match.
      _stmt.bindLong(_argIndex, id);
      _argIndex = 2;
      if (owner == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, owner);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteAll(String owner) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (owner == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, owner);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int markAllAsSeen(String owner) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllAsSeen.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (owner == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, owner);
      }
      // executeUpdateDelete returns the number of rows matched for this owner. The WHERE clause
      // does not test seen, so rows that were already seen are counted too.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllAsSeen.release(_stmt);
    }
  }

  @Override
  public void deleteAllByType(PttCallType type) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllByType.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final String _tmp;
      // A null type is bound as NULL, and callType = NULL matches nothing.
      _tmp = __pttCallTypeConverter.fromCallType(type);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllByType.release(_stmt);
    }
  }

  @Override
  public Flowable<List<PttCallLogEntity>> changesBy(final String owner, final PttCallType callType) {
    // Returns this owner's rows of one call type, newest createdAt first.
    final String _sql = "\n"
                    + "        SELECT * FROM ptt_call_log\n"
                    + "        WHERE owner = ? AND\n"
                    + "              callType = ?\n"
                    + "        ORDER BY createdAt DESC\n"
                    + "    ";
    // RoomSQLiteQuery.acquire takes a pooled query sized for two arguments. It is bound once here,
    // and that binding is reused by every rerun of the query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    _argIndex = 2;
    final String _tmp;
    _tmp = __pttCallTypeConverter.fromCallType(callType);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // createFlowable runs the callable when subscribed, and again each time Room reports that
    // ptt_call_log changed, emitting a fresh list every time.
    return RxRoom.createFlowable(__db, new String[]{"ptt_call_log"}, new Callable<List<PttCallLogEntity>>() {
      @Override
      public List<PttCallLogEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name on each run; getColumnIndexOrThrow throws if a
          // column is absent.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfOwner = _cursor.getColumnIndexOrThrow("owner");
          final int _cursorIndexOfSessionType = _cursor.getColumnIndexOrThrow("sessionType");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remoteId");
          final int _cursorIndexOfRemoteDisplayName = _cursor.getColumnIndexOrThrow("remoteDisplayName");
          final int _cursorIndexOfSeen = _cursor.getColumnIndexOrThrow("seen");
          // The list is sized from the cursor's row count, so it is filled without growing.
          final List<PttCallLogEntity> _result = new ArrayList<PttCallLogEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PttCallLogEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOwner;
            _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            final PttSessionType _tmpSessionType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfSessionType);
            _tmpSessionType = __pttSessionTypeConverter.toSessionType(_tmp);
            final PttCallType _tmpCallType;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCallType);
            // The stored callType string is read back through the call type converter's
            // toSessionType.
            _tmpCallType = __pttCallTypeConverter.toSessionType(_tmp_1);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpRemoteId;
            _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            final String _tmpRemoteDisplayName;
            _tmpRemoteDisplayName = _cursor.getString(_cursorIndexOfRemoteDisplayName);
            final boolean _tmpSeen;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSeen);
            // Any nonzero value in seen reads as true.
            _tmpSeen = _tmp_2 != 0;
            _item = new PttCallLogEntity(_tmpId,_tmpOwner,_tmpSessionType,_tmpCallType,_tmpCreatedAt,_tmpRemoteId,_tmpRemoteDisplayName,_tmpSeen);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed in finally, so an exception while building entities does not
          // leave it open.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when the callable is finalized, because the Flowable
        // may run it any number of times before then.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<PttCallLogEntity>> changesBy(final String owner) {
    // Same mapping as the typed variant, but it returns all call types for the owner, newest
    // first.
    final String _sql = "SELECT * FROM ptt_call_log WHERE owner = ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    // Re-emits the owner's full list whenever any row of ptt_call_log changes, including rows of
    // other owners.
    return RxRoom.createFlowable(__db, new String[]{"ptt_call_log"}, new Callable<List<PttCallLogEntity>>() {
      @Override
      public List<PttCallLogEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfOwner = _cursor.getColumnIndexOrThrow("owner");
          final int _cursorIndexOfSessionType = _cursor.getColumnIndexOrThrow("sessionType");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remoteId");
          final int _cursorIndexOfRemoteDisplayName = _cursor.getColumnIndexOrThrow("remoteDisplayName");
          final int _cursorIndexOfSeen = _cursor.getColumnIndexOrThrow("seen");
          final List<PttCallLogEntity> _result = new ArrayList<PttCallLogEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PttCallLogEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOwner;
            _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            final PttSessionType _tmpSessionType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfSessionType);
            _tmpSessionType = __pttSessionTypeConverter.toSessionType(_tmp);
            final PttCallType _tmpCallType;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCallType);
            _tmpCallType = __pttCallTypeConverter.toSessionType(_tmp_1);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpRemoteId;
            _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            final String _tmpRemoteDisplayName;
            _tmpRemoteDisplayName = _cursor.getString(_cursorIndexOfRemoteDisplayName);
            final boolean _tmpSeen;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSeen);
            _tmpSeen = _tmp_2 != 0;
            _item = new PttCallLogEntity(_tmpId,_tmpOwner,_tmpSessionType,_tmpCallType,_tmpCreatedAt,_tmpRemoteId,_tmpRemoteDisplayName,_tmpSeen);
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
  public Single<List<PttCallLogEntity>> getAllByOwnerAndType(String owner, PttCallType callType) {
    // There is no ORDER BY, so the list comes in whatever order SQLite returns the rows.
    final String _sql = "\n"
                    + "        SELECT * FROM ptt_call_log\n"
                    + "        WHERE owner = ? AND\n"
                    + "              callType = ?\n"
                    + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    _argIndex = 2;
    final String _tmp;
    _tmp = __pttCallTypeConverter.fromCallType(callType);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // Single.fromCallable runs the query once per subscription and emits no later changes, unlike
    // the Flowable readers.
    return Single.fromCallable(new Callable<List<PttCallLogEntity>>() {
      @Override
      public List<PttCallLogEntity> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfOwner = _cursor.getColumnIndexOrThrow("owner");
          final int _cursorIndexOfSessionType = _cursor.getColumnIndexOrThrow("sessionType");
          final int _cursorIndexOfCallType = _cursor.getColumnIndexOrThrow("callType");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfRemoteId = _cursor.getColumnIndexOrThrow("remoteId");
          final int _cursorIndexOfRemoteDisplayName = _cursor.getColumnIndexOrThrow("remoteDisplayName");
          final int _cursorIndexOfSeen = _cursor.getColumnIndexOrThrow("seen");
          final List<PttCallLogEntity> _result = new ArrayList<PttCallLogEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PttCallLogEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpOwner;
            _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            final PttSessionType _tmpSessionType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfSessionType);
            _tmpSessionType = __pttSessionTypeConverter.toSessionType(_tmp);
            final PttCallType _tmpCallType;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCallType);
            _tmpCallType = __pttCallTypeConverter.toSessionType(_tmp_1);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpRemoteId;
            _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            final String _tmpRemoteDisplayName;
            _tmpRemoteDisplayName = _cursor.getString(_cursorIndexOfRemoteDisplayName);
            final boolean _tmpSeen;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSeen);
            _tmpSeen = _tmp_2 != 0;
            _item = new PttCallLogEntity(_tmpId,_tmpOwner,_tmpSessionType,_tmpCallType,_tmpCreatedAt,_tmpRemoteId,_tmpRemoteDisplayName,_tmpSeen);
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
  public Flowable<Integer> countOfUnseenMissedLogs(final String owner) {
    // The literal 'MISSED' must equal the string the call type converter writes for
    // PttCallType.MISSED, or no row will match.
    final String _sql = "\n"
                    + "        SELECT COUNT(id)\n"
                    + "        FROM ptt_call_log\n"
                    + "        WHERE owner = ? AND\n"
                    + "              callType = 'MISSED' AND\n"
                    + "              seen = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    // Emits a new count each time ptt_call_log changes, so a badge can follow markAllAsSeen and
    // new inserts.
    return RxRoom.createFlowable(__db, new String[]{"ptt_call_log"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          // COUNT without GROUP BY always yields one row, which holds 0 when no row matches.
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
