/*
 * Room database implementation for the instant-messaging store, holding four tables:
 * conversations, messages, key/value metadata and pending sync requests. createOpenHelper wires a
 * RoomOpenHelper delegate at schema version 5 whose callbacks create, drop and verify those
 * tables, then hand the opened database to the base class and to registered callbacks. The
 * invalidation tracker watches the same four table names so observers learn of writes made through
 * any DAO. Each DAO getter lazily builds one implementation bound to this database, and
 * clearAllTables empties every table in one transaction before compacting the file.
 */
package com.lanvino.common.controller.im.storiodb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao;
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ImDatabase_Impl extends ImDatabase {

	// Each DAO field is volatile so the unlocked first read in its getter sees an instance fully
	// published by another thread inside the synchronized block.
	private volatile ImMetaDao _imMetaDao;

	private volatile ImConversationDao _imConversationDao;

	private volatile InstantMessageDao _instantMessageDao;

	private volatile ImSyncDao _imSyncDao;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		// RoomOpenHelper checks version 5 and the first trailing hash against the stored schema on
		// open; createAllTables writes that same hash into room_master_table, so the two strings
		// must stay identical.
		final SupportSQLiteOpenHelper.Callback _openCallback =
				new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
			@Override
			public void createAllTables(SupportSQLiteDatabase _db) {
				_db.execSQL("CREATE TABLE IF NOT EXISTS `Conversations` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `participants` TEXT NOT NULL, `displayName` TEXT NOT NULL, `contactId` INTEGER NOT NULL, `accountId` TEXT NOT NULL, `modTime` INTEGER NOT NULL, `remoteKey` TEXT, `deleted` INTEGER NOT NULL)");
				// Messages declares no foreign key to Conversations, so conversationId is a plain
				// integer and deleting a conversation row does not remove its messages at the
				// database level.
				_db.execSQL("CREATE TABLE IF NOT EXISTS `Messages` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` INTEGER NOT NULL, `status` INTEGER NOT NULL, `time` INTEGER NOT NULL, `modTime` INTEGER NOT NULL, `message` TEXT NOT NULL, `externalId` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `error` INTEGER NOT NULL, `serverId` INTEGER NOT NULL, `xmppThreadId` TEXT, `syncRev` INTEGER NOT NULL, `remoteAddress` TEXT NOT NULL, `fileTransferState` INTEGER NOT NULL, `filePath` TEXT, `fileSize` INTEGER NOT NULL, `swiped` INTEGER NOT NULL)");
				// validateMigration expects this exact index name and column order, so a change
				// here needs the same change in the expected index there.
				_db.execSQL("CREATE  INDEX `index_Messages_conversationId_time` ON `Messages` (`conversationId`, `time`)");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `im_meta` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `Value` TEXT NOT NULL)");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `sync_requests` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `record_id` INTEGER NOT NULL, `request_id` INTEGER NOT NULL, `record_type` TEXT NOT NULL, `request_type` TEXT NOT NULL, `try_count` INTEGER NOT NULL)");
				// room_master_table keeps one row with id 42 holding the identity hash; INSERT OR
				// REPLACE keeps it at a single row when creation runs again.
				_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"36256baedc030b95170217a41efb96df\")");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase _db) {
				// Only the four application tables are dropped; room_master_table stays, and when
				// tables are recreated, createAllTables rewrites its row.
				_db.execSQL("DROP TABLE IF EXISTS `Conversations`");
				_db.execSQL("DROP TABLE IF EXISTS `Messages`");
				_db.execSQL("DROP TABLE IF EXISTS `im_meta`");
				_db.execSQL("DROP TABLE IF EXISTS `sync_requests`");
			}

			@Override
			protected void onCreate(SupportSQLiteDatabase _db) {
				if (mCallbacks != null) {
					for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
						mCallbacks.get(_i).onCreate(_db);
					}
				}
			}

			@Override
			public void onOpen(SupportSQLiteDatabase _db) {
				// mDatabase is set and the invalidation tracker prepared on this connection before
				// any callback runs, so callbacks see an open database and their writes can
				// already be reported to observers.
				mDatabase = _db;
				internalInitInvalidationTracker(_db);
				if (mCallbacks != null) {
					for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
						mCallbacks.get(_i).onOpen(_db);
					}
				}
			}

			// Each table is rebuilt as an expected TableInfo (columns with type, not-null flag and
			// primary-key position, plus foreign keys and indices) and compared with
			// TableInfo.read of the real table. Any difference throws IllegalStateException
			// printing both shapes, so opening fails instead of running on a mismatched schema.
			// The last Column argument is the key position: 1 for the single key column, 0
			// otherwise.
			@Override
			protected void validateMigration(SupportSQLiteDatabase _db) {
				final HashMap<String, TableInfo.Column> _columnsConversations = new HashMap<String, TableInfo.Column>(9);
				_columnsConversations.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
				_columnsConversations.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
				_columnsConversations.put("participants", new TableInfo.Column("participants", "TEXT", true, 0));
				_columnsConversations.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0));
				_columnsConversations.put("contactId", new TableInfo.Column("contactId", "INTEGER", true, 0));
				_columnsConversations.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 0));
				_columnsConversations.put("modTime", new TableInfo.Column("modTime", "INTEGER", true, 0));
				_columnsConversations.put("remoteKey", new TableInfo.Column("remoteKey", "TEXT", false, 0));
				_columnsConversations.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
				final HashSet<TableInfo.ForeignKey> _foreignKeysConversations = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesConversations = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoConversations = new TableInfo("Conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations);
				final TableInfo _existingConversations = TableInfo.read(_db, "Conversations");
				if (!_infoConversations.equals(_existingConversations)) {
					throw new IllegalStateException("Migration didn't properly handle Conversations(com.lanvino.common.controller.im.storiodb.entities.ImConversationData).\n"
							+ " Expected:\n" + _infoConversations + "\n"
							+ " Found:\n" + _existingConversations);
				}
				final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(17);
				_columnsMessages.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
				_columnsMessages.put("conversationId", new TableInfo.Column("conversationId", "INTEGER", true, 0));
				_columnsMessages.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
				_columnsMessages.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
				_columnsMessages.put("modTime", new TableInfo.Column("modTime", "INTEGER", true, 0));
				_columnsMessages.put("message", new TableInfo.Column("message", "TEXT", true, 0));
				_columnsMessages.put("externalId", new TableInfo.Column("externalId", "TEXT", true, 0));
				_columnsMessages.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
				_columnsMessages.put("error", new TableInfo.Column("error", "INTEGER", true, 0));
				_columnsMessages.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 0));
				_columnsMessages.put("xmppThreadId", new TableInfo.Column("xmppThreadId", "TEXT", false, 0));
				_columnsMessages.put("syncRev", new TableInfo.Column("syncRev", "INTEGER", true, 0));
				_columnsMessages.put("remoteAddress", new TableInfo.Column("remoteAddress", "TEXT", true, 0));
				_columnsMessages.put("fileTransferState", new TableInfo.Column("fileTransferState", "INTEGER", true, 0));
				_columnsMessages.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0));
				_columnsMessages.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0));
				_columnsMessages.put("swiped", new TableInfo.Column("swiped", "INTEGER", true, 0));
				final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(1);
				// The index must be declared non-unique (false) with conversationId before time to
				// equal the one createAllTables builds.
				_indicesMessages.add(new TableInfo.Index("index_Messages_conversationId_time", false, Arrays.asList("conversationId", "time")));
				final TableInfo _infoMessages = new TableInfo("Messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
				final TableInfo _existingMessages = TableInfo.read(_db, "Messages");
				// For example, a migration that added swiped as a nullable INTEGER would fail
				// here, because the expected map marks swiped notNull true and equality compares
				// that flag.
				if (!_infoMessages.equals(_existingMessages)) {
					throw new IllegalStateException("Migration didn't properly handle Messages(com.lanvino.common.controller.im.storiodb.entities.InstantMessageData).\n"
							+ " Expected:\n" + _infoMessages + "\n"
							+ " Found:\n" + _existingMessages);
				}
				final HashMap<String, TableInfo.Column> _columnsImMeta = new HashMap<String, TableInfo.Column>(3);
				_columnsImMeta.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
				_columnsImMeta.put("Name", new TableInfo.Column("Name", "TEXT", true, 0));
				_columnsImMeta.put("Value", new TableInfo.Column("Value", "TEXT", true, 0));
				final HashSet<TableInfo.ForeignKey> _foreignKeysImMeta = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesImMeta = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoImMeta = new TableInfo("im_meta", _columnsImMeta, _foreignKeysImMeta, _indicesImMeta);
				final TableInfo _existingImMeta = TableInfo.read(_db, "im_meta");
				if (!_infoImMeta.equals(_existingImMeta)) {
					throw new IllegalStateException("Migration didn't properly handle im_meta(com.lanvino.common.controller.im.storiodb.entities.ImMetaData).\n"
							+ " Expected:\n" + _infoImMeta + "\n"
							+ " Found:\n" + _existingImMeta);
				}
				final HashMap<String, TableInfo.Column> _columnsSyncRequests = new HashMap<String, TableInfo.Column>(6);
				_columnsSyncRequests.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
				_columnsSyncRequests.put("record_id", new TableInfo.Column("record_id", "INTEGER", true, 0));
				_columnsSyncRequests.put("request_id", new TableInfo.Column("request_id", "INTEGER", true, 0));
				_columnsSyncRequests.put("record_type", new TableInfo.Column("record_type", "TEXT", true, 0));
				_columnsSyncRequests.put("request_type", new TableInfo.Column("request_type", "TEXT", true, 0));
				_columnsSyncRequests.put("try_count", new TableInfo.Column("try_count", "INTEGER", true, 0));
				final HashSet<TableInfo.ForeignKey> _foreignKeysSyncRequests = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesSyncRequests = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoSyncRequests = new TableInfo("sync_requests", _columnsSyncRequests, _foreignKeysSyncRequests, _indicesSyncRequests);
				final TableInfo _existingSyncRequests = TableInfo.read(_db, "sync_requests");
				if (!_infoSyncRequests.equals(_existingSyncRequests)) {
					throw new IllegalStateException("Migration didn't properly handle sync_requests(com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity).\n"
							+ " Expected:\n" + _infoSyncRequests + "\n"
							+ " Found:\n" + _existingSyncRequests);
				}
			}
		}, "36256baedc030b95170217a41efb96df", "374778714cfcfb81e7aea28b489e239d");
		// The helper is configured with the caller's context and database name, and the
		// RoomOpenHelper above as callback, so create, upgrade and open events all route through
		// the delegate.
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
				.name(configuration.name)
				.callback(_openCallback)
				.build();
		final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
		return _helper;
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// These names must match the tables in createAllTables; a table left out would never
		// notify observers of its changes.
		return new InvalidationTracker(this, "Conversations","Messages","im_meta","sync_requests");
	}

	// The deletes share one transaction so a failure rolls all of them back, and only afterwards
	// is the log checkpointed and the file vacuumed.
	@Override
	public void clearAllTables() {
		// Throws when called on the main thread, since the deletes, checkpoint and VACUUM are
		// blocking disk work.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			_db.execSQL("DELETE FROM `Conversations`");
			_db.execSQL("DELETE FROM `Messages`");
			_db.execSQL("DELETE FROM `im_meta`");
			_db.execSQL("DELETE FROM `sync_requests`");
			super.setTransactionSuccessful();
		} finally {
			// endTransaction runs even if a DELETE throws; when setTransactionSuccessful was not
			// reached, all the deletes roll back.
			super.endTransaction();
			// A FULL checkpoint copies write-ahead log contents into the main file; the cursor is
			// closed at once because only the side effect is needed.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			// SQLite refuses VACUUM inside a transaction, so it is skipped when clearAllTables was
			// called within an outer transaction still open on this connection.
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	// Double-checked locking: the fast path reads the volatile field unlocked, and the
	// synchronized recheck makes concurrent first calls share one instance. The other three
	// getters follow the same pattern.
	@Override
	public ImMetaDao getImMetaDao() {
		if (_imMetaDao != null) {
			return _imMetaDao;
		} else {
			synchronized(this) {
				if(_imMetaDao == null) {
					_imMetaDao = new ImMetaDao_Impl(this);
				}
				return _imMetaDao;
			}
		}
	}

	@Override
	public ImConversationDao getConversationDao() {
		if (_imConversationDao != null) {
			return _imConversationDao;
		} else {
			synchronized(this) {
				if(_imConversationDao == null) {
					_imConversationDao = new ImConversationDao_Impl(this);
				}
				return _imConversationDao;
			}
		}
	}

	@Override
	public InstantMessageDao getMessageDao() {
		if (_instantMessageDao != null) {
			return _instantMessageDao;
		} else {
			synchronized(this) {
				if(_instantMessageDao == null) {
					_instantMessageDao = new InstantMessageDao_Impl(this);
				}
				return _instantMessageDao;
			}
		}
	}

	@Override
	public ImSyncDao getSyncDao() {
		if (_imSyncDao != null) {
			return _imSyncDao;
		} else {
			synchronized(this) {
				if(_imSyncDao == null) {
					_imSyncDao = new ImSyncDao_Impl(this);
				}
				return _imSyncDao;
			}
		}
	}
}
