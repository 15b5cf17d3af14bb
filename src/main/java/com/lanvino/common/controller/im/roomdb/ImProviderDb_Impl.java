/*
 * Concrete Room database for ImProviderDb. createOpenHelper wires a RoomOpenHelper whose delegate
 * creates, drops and validates the two tables; Room runs validateMigration after migrations and
 * refuses to open a database whose tables differ from the expected schema. The identity hash
 * written to room_master_table is compared by Room on every open, so a schema change without a new
 * version is caught. Both DAOs are built lazily, once each, and shared; the invalidation tracker
 * watches both tables.
 */
package com.lanvino.common.controller.im.roomdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Room 2.0 implementation of ImProviderDb, version 6: the rooms table (ChatRoom) and the messages
 * table (Message) with its unique externalId index, the schema MIGRATION_5_6 and MIGRATION_4_5
 * leave behind.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ImProviderDb_Impl extends ImProviderDb {
  // volatile, so the double-checked locking in getChatRoomDao hands other threads a fully built
  // DAO.
  private volatile ChatRoomDao _chatRoomDao;

  private volatile MessageDao _messageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares the hash stored in the database with the first string after the
    // delegate, or the second for older stored hashes, and chooses between createAllTables,
    // migrations and validation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL, so each entity must supply all values; booleans such as
        // publicRoom and isOpen are stored as INTEGER, and fields such as state and
        // notificationsLevel as TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rooms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `chatKey` TEXT NOT NULL, `jid` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `owners` TEXT NOT NULL, `members` TEXT NOT NULL, `invited` TEXT NOT NULL, `password` TEXT NOT NULL, `color` INTEGER NOT NULL, `accountId` TEXT NOT NULL, `publicRoom` INTEGER NOT NULL, `modTime` INTEGER NOT NULL, `creationTime` INTEGER NOT NULL, `state` TEXT NOT NULL, `joinTime` INTEGER NOT NULL, `topic` TEXT NOT NULL, `notificationsLevel` TEXT NOT NULL, `isOpen` INTEGER NOT NULL, `isModerated` INTEGER NOT NULL, `isPersistent` INTEGER NOT NULL, `roomCreator` TEXT NOT NULL, `anonymousMode` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chatId` INTEGER NOT NULL, `chatType` INTEGER NOT NULL, `status` INTEGER NOT NULL, `creationTime` INTEGER NOT NULL, `modificationTime` INTEGER NOT NULL, `text` TEXT NOT NULL, `externalId` TEXT NOT NULL, `read` INTEGER NOT NULL, `remoteAddress` TEXT NOT NULL)");
        // No two messages can share an externalId; an insert that repeats one runs into a
        // uniqueness conflict.
        _db.execSQL("CREATE UNIQUE INDEX `index_messages_externalId` ON `messages` (`externalId`)");
        // room_master_table keeps the schema identity hash that RoomOpenHelper checks when the
        // database opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6c1f3f0e2b8a4d5e9a7b1c2d3e4f5a6b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `rooms`");
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks added to the database builder see creation after all tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open connection is kept before the invalidation tracker is set up on it and before
        // callbacks run, so callbacks can already use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected schema of rooms: each Column gives name, type affinity, not-null flag and
        // position in the primary key (1 for id, 0 for the rest).
        final HashMap<String, TableInfo.Column> _columnsRooms = new HashMap<String, TableInfo.Column>(24);
        _columnsRooms.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRooms.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsRooms.put("chatKey", new TableInfo.Column("chatKey", "TEXT", true, 0));
        _columnsRooms.put("jid", new TableInfo.Column("jid", "TEXT", true, 0));
        _columnsRooms.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsRooms.put("description", new TableInfo.Column("description", "TEXT", true, 0));
        _columnsRooms.put("owners", new TableInfo.Column("owners", "TEXT", true, 0));
        _columnsRooms.put("members", new TableInfo.Column("members", "TEXT", true, 0));
        _columnsRooms.put("invited", new TableInfo.Column("invited", "TEXT", true, 0));
        _columnsRooms.put("password", new TableInfo.Column("password", "TEXT", true, 0));
        _columnsRooms.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        _columnsRooms.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 0));
        _columnsRooms.put("publicRoom", new TableInfo.Column("publicRoom", "INTEGER", true, 0));
        _columnsRooms.put("modTime", new TableInfo.Column("modTime", "INTEGER", true, 0));
        _columnsRooms.put("creationTime", new TableInfo.Column("creationTime", "INTEGER", true, 0));
        _columnsRooms.put("state", new TableInfo.Column("state", "TEXT", true, 0));
        _columnsRooms.put("joinTime", new TableInfo.Column("joinTime", "INTEGER", true, 0));
        _columnsRooms.put("topic", new TableInfo.Column("topic", "TEXT", true, 0));
        _columnsRooms.put("notificationsLevel", new TableInfo.Column("notificationsLevel", "TEXT", true, 0));
        _columnsRooms.put("isOpen", new TableInfo.Column("isOpen", "INTEGER", true, 0));
        _columnsRooms.put("isModerated", new TableInfo.Column("isModerated", "INTEGER", true, 0));
        _columnsRooms.put("isPersistent", new TableInfo.Column("isPersistent", "INTEGER", true, 0));
        _columnsRooms.put("roomCreator", new TableInfo.Column("roomCreator", "TEXT", true, 0));
        _columnsRooms.put("anonymousMode", new TableInfo.Column("anonymousMode", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRooms = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRooms = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRooms = new TableInfo("rooms", _columnsRooms, _foreignKeysRooms, _indicesRooms);
        final TableInfo _existingRooms = TableInfo.read(_db, "rooms");
        // TableInfo equality compares columns, foreign keys and indices, so a migration that
        // leaves out a column, adds one or changes a type throws here and the database is not
        // opened.
        if (! _infoRooms.equals(_existingRooms)) {
          throw new IllegalStateException("Migration didn't properly handle rooms(com.lanvino.common.controller.im.roomdb.entities.ChatRoom).\n"
                  + " Expected:\n" + _infoRooms + "\n"
                  + " Found:\n" + _existingRooms);
        }
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(10);
        _columnsMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMessages.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 0));
        _columnsMessages.put("chatType", new TableInfo.Column("chatType", "INTEGER", true, 0));
        _columnsMessages.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsMessages.put("creationTime", new TableInfo.Column("creationTime", "INTEGER", true, 0));
        _columnsMessages.put("modificationTime", new TableInfo.Column("modificationTime", "INTEGER", true, 0));
        _columnsMessages.put("text", new TableInfo.Column("text", "TEXT", true, 0));
        _columnsMessages.put("externalId", new TableInfo.Column("externalId", "TEXT", true, 0));
        _columnsMessages.put("read", new TableInfo.Column("read", "INTEGER", true, 0));
        _columnsMessages.put("remoteAddress", new TableInfo.Column("remoteAddress", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        // The only index expected on messages: unique on externalId; one created non-unique or
        // under another name fails validation.
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(1);
        _indicesMessages.add(new TableInfo.Index("index_messages_externalId", true, Arrays.asList("externalId")));
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(_db, "messages");
        if (! _infoMessages.equals(_existingMessages)) {
          throw new IllegalStateException("Migration didn't properly handle messages(com.lanvino.common.controller.im.roomdb.entities.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
      }
    }, "6c1f3f0e2b8a4d5e9a7b1c2d3e4f5a6b", "1b2c3d4e5f60718293a4b5c6d7e8f901");
    // Database name and callback go to the configured factory, which opens the actual SQLite
    // helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to either table notify observers registered for that table, so a query watching
    // messages reruns after a message insert.
    return new InvalidationTracker(this, "rooms","messages");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since emptying both tables blocks.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Both deletes share one transaction, so either both tables are emptied or neither is.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `rooms`");
      _db.execSQL("DELETE FROM `messages`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and VACUUM shrink the file; VACUUM
      // cannot run inside a transaction, hence the check before it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked lazy creation: the first caller builds the DAO under the database's lock, and
  // later calls return that same instance without locking.
  @Override
  public ChatRoomDao getChatRoomDao() {
    if (_chatRoomDao != null) {
      return _chatRoomDao;
    } else {
      synchronized(this) {
        if(_chatRoomDao == null) {
          _chatRoomDao = new ChatRoomDao_Impl(this);
        }
        return _chatRoomDao;
      }
    }
  }

  // Same lazy single instance as getChatRoomDao, for the messages DAO.
  @Override
  public MessageDao getMessageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }
}
