/*
 * Room database with three tables: call log entries, pending remote sync requests tied to those
 * entries, and push-to-talk call log entries. createOpenHelper sets up a version 8 delegate that
 * creates, drops, opens and validates these tables through SQLite's open helper. onOpen enables
 * foreign keys and starts invalidation tracking before any registered callbacks run. Each DAO
 * accessor lazily builds one instance per database object and passes in this database.
 * clearAllTables empties every table in one transaction and then compacts the file.
 */
package com.lanvino.common.controller.calllog.db;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lanvino.common.controller.calllog.db.calllogapi.CallLogApiDao;
import com.lanvino.common.controller.calllog.db.calllogapi.CallLogApiDao_Impl;
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao;
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao_Impl;
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete;
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete_Impl;
import com.lanvino.common.controller.calllog.db.calllogtable.SoftDelete;
import com.lanvino.common.controller.calllog.db.calllogtable.SoftDelete_Impl;
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttDao;
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttDao_Impl;
import com.lanvino.common.controller.calllog.db.synctable.SyncDao;
import com.lanvino.common.controller.calllog.db.synctable.SyncDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class CallLogDatabase_Impl extends CallLogDatabase {
  /**
   * Each DAO field is volatile so that the unsynchronized first read in its accessor sees an
   * instance fully published by the synchronized block.
   */
  private volatile CallLogBaseDao _callLogBaseDao;

  private volatile HardDelete _hardDelete;

  private volatile SoftDelete _softDelete;

  private volatile SyncDao _syncDao;

  private volatile CallLogApiDao _callLogApiDao;

  private volatile PttDao _pttDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 8 is the schema version; a file at an older version is migrated and then checked by
    // validateMigration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every calllog column is NOT NULL and the key is an autoincrement integer. Any change
        // here needs the same change in validateMigration, or a migrated database fails the check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `calllog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `callType` TEXT NOT NULL, `date` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `provisioningUser` TEXT NOT NULL, `accountId` INTEGER NOT NULL, `accountUsername` TEXT NOT NULL, `accountDomain` TEXT NOT NULL, `remoteDomain` TEXT NOT NULL, `remoteName` TEXT NOT NULL, `recordFileName` TEXT NOT NULL, `forwardedTo` TEXT NOT NULL, `hostedCollab` INTEGER NOT NULL, `externalId` TEXT NOT NULL, `unread` INTEGER NOT NULL, `uniqueId` TEXT NOT NULL, `serverId` INTEGER NOT NULL, `syncRevision` INTEGER NOT NULL, `deviceName` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `videoCall` INTEGER NOT NULL)");
        // Deleting a calllog row deletes its sync requests through ON DELETE CASCADE, but only
        // while foreign keys are on, which onOpen ensures.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `remote_sync_requests` (`sync_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `call_log_id` INTEGER NOT NULL, `request_id` INTEGER NOT NULL, `action` TEXT NOT NULL, `try_count` INTEGER NOT NULL, FOREIGN KEY(`call_log_id`) REFERENCES `calllog`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ptt_call_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner` TEXT NOT NULL, `sessionType` TEXT NOT NULL, `callType` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `remoteId` TEXT NOT NULL, `remoteDisplayName` TEXT NOT NULL, `seen` INTEGER NOT NULL)");
        // Room's own bookkeeping table; its single row with id 42 holds the schema identity hash.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5c5e4bde0430cd15e0011915306ed274\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `calllog`");
        _db.execSQL("DROP TABLE IF EXISTS `remote_sync_requests`");
        _db.execSQL("DROP TABLE IF EXISTS `ptt_call_log`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs each registered callback, in list order, after createAllTables has built the
        // tables; with no callbacks, mCallbacks is null and nothing runs.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite keeps foreign keys off per connection, so they must be switched on at every open;
        // the callbacks run last and already see enforcement active.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // in the file. The first mismatch throws IllegalStateException showing both shapes, and
        // the open fails.
        final HashMap<String, TableInfo.Column> _columnsCalllog = new HashMap<String, TableInfo.Column>(22);
        // Column arguments are the name, the declared type, the NOT NULL flag, and the position in
        // the primary key, where 1 marks the first key column and 0 a non-key column.
        _columnsCalllog.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCalllog.put("number", new TableInfo.Column("number", "TEXT", true, 0));
        _columnsCalllog.put("callType", new TableInfo.Column("callType", "TEXT", true, 0));
        _columnsCalllog.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsCalllog.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0));
        _columnsCalllog.put("provisioningUser", new TableInfo.Column("provisioningUser", "TEXT", true, 0));
        _columnsCalllog.put("accountId", new TableInfo.Column("accountId", "INTEGER", true, 0));
        _columnsCalllog.put("accountUsername", new TableInfo.Column("accountUsername", "TEXT", true, 0));
        _columnsCalllog.put("accountDomain", new TableInfo.Column("accountDomain", "TEXT", true, 0));
        _columnsCalllog.put("remoteDomain", new TableInfo.Column("remoteDomain", "TEXT", true, 0));
        _columnsCalllog.put("remoteName", new TableInfo.Column("remoteName", "TEXT", true, 0));
        _columnsCalllog.put("recordFileName", new TableInfo.Column("recordFileName", "TEXT", true, 0));
        _columnsCalllog.put("forwardedTo", new TableInfo.Column("forwardedTo", "TEXT", true, 0));
        _columnsCalllog.put("hostedCollab", new TableInfo.Column("hostedCollab", "INTEGER", true, 0));
        _columnsCalllog.put("externalId", new TableInfo.Column("externalId", "TEXT", true, 0));
        _columnsCalllog.put("unread", new TableInfo.Column("unread", "INTEGER", true, 0));
        _columnsCalllog.put("uniqueId", new TableInfo.Column("uniqueId", "TEXT", true, 0));
        _columnsCalllog.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 0));
        _columnsCalllog.put("syncRevision", new TableInfo.Column("syncRevision", "INTEGER", true, 0));
        _columnsCalllog.put("deviceName", new TableInfo.Column("deviceName", "TEXT", true, 0));
        _columnsCalllog.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
        _columnsCalllog.put("videoCall", new TableInfo.Column("videoCall", "INTEGER", true, 0));
        // calllog declares no foreign keys or indices, so empty sets are expected; an index
        // present in the file but not listed here makes the check fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalllog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCalllog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCalllog = new TableInfo("calllog", _columnsCalllog, _foreignKeysCalllog, _indicesCalllog);
        final TableInfo _existingCalllog = TableInfo.read(_db, "calllog");
        if (! _infoCalllog.equals(_existingCalllog)) {
          throw new IllegalStateException("Migration didn't properly handle calllog(com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity).\n"
                  + " Expected:\n" + _infoCalllog + "\n"
                  + " Found:\n" + _existingCalllog);
        }
        final HashMap<String, TableInfo.Column> _columnsRemoteSyncRequests = new HashMap<String, TableInfo.Column>(5);
        _columnsRemoteSyncRequests.put("sync_id", new TableInfo.Column("sync_id", "INTEGER", true, 1));
        _columnsRemoteSyncRequests.put("call_log_id", new TableInfo.Column("call_log_id", "INTEGER", true, 0));
        _columnsRemoteSyncRequests.put("request_id", new TableInfo.Column("request_id", "INTEGER", true, 0));
        _columnsRemoteSyncRequests.put("action", new TableInfo.Column("action", "TEXT", true, 0));
        _columnsRemoteSyncRequests.put("try_count", new TableInfo.Column("try_count", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRemoteSyncRequests = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, the on-delete action, the on-update action, then the
        // local and referenced columns, matching the constraint in createAllTables.
        _foreignKeysRemoteSyncRequests.add(new TableInfo.ForeignKey("calllog", "CASCADE", "NO ACTION", Arrays.asList("call_log_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesRemoteSyncRequests = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRemoteSyncRequests = new TableInfo("remote_sync_requests", _columnsRemoteSyncRequests, _foreignKeysRemoteSyncRequests, _indicesRemoteSyncRequests);
        final TableInfo _existingRemoteSyncRequests = TableInfo.read(_db, "remote_sync_requests");
        if (! _infoRemoteSyncRequests.equals(_existingRemoteSyncRequests)) {
          throw new IllegalStateException("Migration didn't properly handle remote_sync_requests(com.lanvino.common.controller.calllog.db.synctable.SyncEntity).\n"
                  + " Expected:\n" + _infoRemoteSyncRequests + "\n"
                  + " Found:\n" + _existingRemoteSyncRequests);
        }
        // ptt_call_log has no foreign keys, so clearing or dropping it never touches the other two
        // tables.
        final HashMap<String, TableInfo.Column> _columnsPttCallLog = new HashMap<String, TableInfo.Column>(8);
        _columnsPttCallLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPttCallLog.put("owner", new TableInfo.Column("owner", "TEXT", true, 0));
        _columnsPttCallLog.put("sessionType", new TableInfo.Column("sessionType", "TEXT", true, 0));
        _columnsPttCallLog.put("callType", new TableInfo.Column("callType", "TEXT", true, 0));
        _columnsPttCallLog.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0));
        _columnsPttCallLog.put("remoteId", new TableInfo.Column("remoteId", "TEXT", true, 0));
        _columnsPttCallLog.put("remoteDisplayName", new TableInfo.Column("remoteDisplayName", "TEXT", true, 0));
        _columnsPttCallLog.put("seen", new TableInfo.Column("seen", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPttCallLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPttCallLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPttCallLog = new TableInfo("ptt_call_log", _columnsPttCallLog, _foreignKeysPttCallLog, _indicesPttCallLog);
        final TableInfo _existingPttCallLog = TableInfo.read(_db, "ptt_call_log");
        if (! _infoPttCallLog.equals(_existingPttCallLog)) {
          throw new IllegalStateException("Migration didn't properly handle ptt_call_log(com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity).\n"
                  + " Expected:\n" + _infoPttCallLog + "\n"
                  + " Found:\n" + _existingPttCallLog);
        }
      }
    }, "5c5e4bde0430cd15e0011915306ed274", "334a1acd643ffa5c7fa60a18d23337f9");
    // The helper takes the configured database name and the callback above, so the factory's
    // helper runs that callback on create, open and version changes.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists every table observers may watch; a table missing from this list never triggers
    // invalidation.
    return new InvalidationTracker(this, "calllog","remote_sync_requests","ptt_call_log");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes, the checkpoint and VACUUM all
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // On API 21 and above, foreign key checks are deferred; below that, enforcement is switched
    // off instead.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring checks until commit lets the deletes run in any order without a temporary
        // violation between remote_sync_requests and calllog.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // While foreign keys are on, deleting calllog also cascades to its sync requests, so the
      // next delete removes only rows still left.
      _db.execSQL("DELETE FROM `calllog`");
      _db.execSQL("DELETE FROM `remote_sync_requests`");
      _db.execSQL("DELETE FROM `ptt_call_log`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran. After an exception the
      // deletes are rolled back, but the cleanup below still runs.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint writes logged pages back into the main file; the cursor is closed at
      // once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it runs only when none is open, rebuilding the file
      // to reclaim the space the deletes freed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CallLogBaseDao callLogDao() {
    // Double-checked locking: the fast path reads the volatile field without a lock, and the
    // second check under the lock stops two threads from each building a CallLogBaseDao_Impl.
    if (_callLogBaseDao != null) {
      return _callLogBaseDao;
    } else {
      synchronized(this) {
        if(_callLogBaseDao == null) {
          _callLogBaseDao = new CallLogBaseDao_Impl(this);
        }
        return _callLogBaseDao;
      }
    }
  }

  @Override
  public HardDelete hardDeleteDao() {
    // Same lazy single-instance pattern; HardDelete_Impl gets this database as its only argument.
    if (_hardDelete != null) {
      return _hardDelete;
    } else {
      synchronized(this) {
        if(_hardDelete == null) {
          _hardDelete = new HardDelete_Impl(this);
        }
        return _hardDelete;
      }
    }
  }

  @Override
  public SoftDelete softDeleteDao() {
    // Built at most once per database object, on the first call.
    if (_softDelete != null) {
      return _softDelete;
    } else {
      synchronized(this) {
        if(_softDelete == null) {
          _softDelete = new SoftDelete_Impl(this);
        }
        return _softDelete;
      }
    }
  }

  @Override
  public SyncDao syncDao() {
    // Built lazily once, then returned on every later call.
    if (_syncDao != null) {
      return _syncDao;
    } else {
      synchronized(this) {
        if(_syncDao == null) {
          _syncDao = new SyncDao_Impl(this);
        }
        return _syncDao;
      }
    }
  }

  @Override
  public CallLogApiDao apiDao() {
    // The check under the lock keeps concurrent first callers from creating two instances.
    if (_callLogApiDao != null) {
      return _callLogApiDao;
    } else {
      synchronized(this) {
        if(_callLogApiDao == null) {
          _callLogApiDao = new CallLogApiDao_Impl(this);
        }
        return _callLogApiDao;
      }
    }
  }

  @Override
  public PttDao pttCallLogDao() {
    // Same pattern for the push-to-talk table's DAO.
    if (_pttDao != null) {
      return _pttDao;
    } else {
      synchronized(this) {
        if(_pttDao == null) {
          _pttDao = new PttDao_Impl(this);
        }
        return _pttDao;
      }
    }
  }
}
