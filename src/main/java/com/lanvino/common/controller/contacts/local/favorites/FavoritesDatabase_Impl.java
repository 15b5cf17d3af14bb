/*
 * Opens the favorites SQLite database and supplies its one DAO. createOpenHelper gives
 * RoomOpenHelper a delegate at schema version 2 that creates, drops and checks the favorites_room
 * table, then passes that callback to the configured open-helper factory. The invalidation tracker
 * watches favorites_room, which lets the DAO's Flowable re-query after writes. getDao builds the
 * DAO lazily and returns that same instance from then on.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class FavoritesDatabase_Impl extends FavoritesDatabase {
  /**
   * volatile, so a DAO assigned under the lock in getDao is fully visible to threads that read it
   * without locking.
   */
  private volatile FavoritesDao _favoritesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The first hash string must equal the one that createAllTables stores; RoomOpenHelper
    // compares the stored value on open to detect a schema that does not match.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // owner and name are NOT NULL here, and validateMigration below expects the same
        // nullability.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorites_room` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactID` INTEGER NOT NULL, `owner` TEXT NOT NULL, `name` TEXT NOT NULL, `preferred_address` TEXT, `preferred_action` INTEGER NOT NULL, `image_uri` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash; INSERT OR REPLACE keeps it a single row however often
        // tables are created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"eea804e595baa1bdd3e0e5fa0839b863\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `favorites_room`");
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
        // mDatabase is set and the invalidation tracker is initialised before the registered
        // callbacks run, so those callbacks can already use the database.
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
        final HashMap<String, TableInfo.Column> _columnsFavoritesRoom = new HashMap<String, TableInfo.Column>(7);
        // The last Column argument is the column's position in the primary key: 1 for _id, 0 for
        // the columns outside the key.
        _columnsFavoritesRoom.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsFavoritesRoom.put("contactID", new TableInfo.Column("contactID", "INTEGER", true, 0));
        _columnsFavoritesRoom.put("owner", new TableInfo.Column("owner", "TEXT", true, 0));
        _columnsFavoritesRoom.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsFavoritesRoom.put("preferred_address", new TableInfo.Column("preferred_address", "TEXT", false, 0));
        _columnsFavoritesRoom.put("preferred_action", new TableInfo.Column("preferred_action", "INTEGER", true, 0));
        _columnsFavoritesRoom.put("image_uri", new TableInfo.Column("image_uri", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoritesRoom = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoritesRoom = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoritesRoom = new TableInfo("favorites_room", _columnsFavoritesRoom, _foreignKeysFavoritesRoom, _indicesFavoritesRoom);
        final TableInfo _existingFavoritesRoom = TableInfo.read(_db, "favorites_room");
        // Any difference in columns, types, nullability, key, foreign keys or indices makes
        // opening fail with the expected and found layouts.
        if (! _infoFavoritesRoom.equals(_existingFavoritesRoom)) {
          throw new IllegalStateException("Migration didn't properly handle favorites_room(com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem).\n"
                  + " Expected:\n" + _infoFavoritesRoom + "\n"
                  + " Found:\n" + _existingFavoritesRoom);
        }
      }
    }, "eea804e595baa1bdd3e0e5fa0839b863", "4a80da783ab21d66ed612f5e6e19b065");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "favorites_room");
  }

  @Override
  public void clearAllTables() {
    // Fails fast on the main thread, because the delete, checkpoint and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `favorites_room`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run only after the transaction has ended; VACUUM is skipped
      // while an outer transaction is still open, because SQLite cannot vacuum inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public FavoritesDao getDao() {
    // Double-checked locking: the unlocked read is the fast path, and the second check inside the
    // lock stops two threads from each creating a DAO.
    if (_favoritesDao != null) {
      return _favoritesDao;
    } else {
      synchronized(this) {
        if(_favoritesDao == null) {
          _favoritesDao = new FavoritesDao_Impl(this);
        }
        return _favoritesDao;
      }
    }
  }
}
