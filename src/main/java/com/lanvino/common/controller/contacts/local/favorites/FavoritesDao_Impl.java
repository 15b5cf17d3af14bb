/*
 * Maps FavoriteDataItem objects to and from rows of the favorites_room table. Writes go through
 * three statement adapters that the constructor builds once. Each write runs inside a transaction
 * that commits only when its adapter returns normally. Reads bind their arguments into a pooled
 * RoomSQLiteQuery, copy each cursor row column by column into a new FavoriteDataItem, then close
 * the cursor and release the query. One read returns an RxJava Flowable that re-runs its query
 * whenever favorites_room changes, so that query stays bound for the life of its callable instead
 * of being released after each run.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class FavoritesDao_Impl implements FavoritesDao {
  /**
   * Supplies every statement, cursor and transaction below; the constructor binds the three
   * adapters to it.
   */
  private final RoomDatabase __db;

  /**
   * Insert statement whose key placeholder is wrapped in nullif, so an item with id 0 is stored
   * under a new key.
   */
  private final EntityInsertionAdapter __insertionAdapterOfFavoriteDataItem;

  /**
   * Deletes by _id only.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFavoriteDataItem;

  /**
   * Rewrites every column of the row whose _id equals the item's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfFavoriteDataItem;

  public FavoritesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoriteDataItem = new EntityInsertionAdapter<FavoriteDataItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets AUTOINCREMENT choose the key. An
        // item with id 0 becomes a new row. An item with id 5 replaces whatever row already has
        // _id 5, because of OR REPLACE.
        return "INSERT OR REPLACE INTO `favorites_room`(`_id`,`contactID`,`owner`,`name`,`preferred_address`,`preferred_action`,`image_uri`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteDataItem value) {
        // Placeholders are numbered from 1 in the column order of the SQL above; the null checks
        // choose bindNull for missing strings instead of passing null to bindString.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.contactID);
        if (value.mOwner == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.mOwner);
        }
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.preferredAddress == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.preferredAddress);
        }
        stmt.bindLong(6, value.preferredAction);
        if (value.imageUri == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.imageUri);
        }
      }
    };
    this.__deletionAdapterOfFavoriteDataItem = new EntityDeletionOrUpdateAdapter<FavoriteDataItem>(__db) {
      @Override
      public String createQuery() {
        // Only the item's id is bound, so its other fields have no effect on which row is removed.
        return "DELETE FROM `favorites_room` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteDataItem value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfFavoriteDataItem = new EntityDeletionOrUpdateAdapter<FavoriteDataItem>(__db) {
      @Override
      public String createQuery() {
        // The new key and the WHERE key both come from value.id (positions 1 and 8), so an update
        // never moves a row to a different _id; OR REPLACE resolves any constraint conflict by
        // replacing the conflicting row.
        return "UPDATE OR REPLACE `favorites_room` SET `_id` = ?,`contactID` = ?,`owner` = ?,`name` = ?,`preferred_address` = ?,`preferred_action` = ?,`image_uri` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteDataItem value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.contactID);
        if (value.mOwner == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.mOwner);
        }
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.preferredAddress == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.preferredAddress);
        }
        stmt.bindLong(6, value.preferredAction);
        if (value.imageUri == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.imageUri);
        }
        // Position 8 is the WHERE placeholder that picks the row to change.
        stmt.bindLong(8, value.id);
      }
    };
  }

  /**
   * Returns the new rowid. setTransactionSuccessful is reached only if the insert did not throw,
   * so on an exception endTransaction rolls the insert back.
   */
  @Override
  public long insert(FavoriteDataItem task) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFavoriteDataItem.insertAndReturnId(task);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts every item in one transaction and returns their rowids; an exception on any item rolls
   * back the whole batch.
   */
  @Override
  public List<Long> insert(List<? extends FavoriteDataItem> task) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfFavoriteDataItem.insertAndReturnIdsList(task);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows deleted: 1 when a row with the item's _id existed, 0 otherwise.
   */
  @Override
  public int delete(FavoriteDataItem task) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __deletionAdapterOfFavoriteDataItem.handle(task);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handleMultiple runs the delete once per item and sums the counts; for three items of which two
   * exist in the table, the result is 2.
   */
  @Override
  public int delete(List<? extends FavoriteDataItem> task) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __deletionAdapterOfFavoriteDataItem.handleMultiple(task);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns 1 when a row with the item's _id was changed and 0 when none matched; a missing row is
   * not created.
   */
  @Override
  public int update(FavoriteDataItem task) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfFavoriteDataItem.handle(task);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Sums the per-item update counts inside one transaction, so a failure part way leaves none of
   * the batch applied.
   */
  @Override
  public int update(List<? extends FavoriteDataItem> task) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfFavoriteDataItem.handleMultiple(task);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every favorite sorted by name; an empty table gives an empty list, not null.
   */
  @Override
  public List<FavoriteDataItem> getAll() {
    final String _sql = "\n        SELECT * \n        FROM favorites_room \n        ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop; a missing column makes
      // getColumnIndexOrThrow throw IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfContactID = _cursor.getColumnIndexOrThrow("contactID");
      final int _cursorIndexOfMOwner = _cursor.getColumnIndexOrThrow("owner");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPreferredAddress = _cursor.getColumnIndexOrThrow("preferred_address");
      final int _cursorIndexOfPreferredAction = _cursor.getColumnIndexOrThrow("preferred_action");
      final int _cursorIndexOfImageUri = _cursor.getColumnIndexOrThrow("image_uri");
      // Sized to the row count so the list does not grow while rows are copied.
      final List<FavoriteDataItem> _result = new ArrayList<FavoriteDataItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavoriteDataItem _item;
        _item = new FavoriteDataItem();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.contactID = _cursor.getInt(_cursorIndexOfContactID);
        _item.mOwner = _cursor.getString(_cursorIndexOfMOwner);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
        _item.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
        _item.imageUri = _cursor.getString(_cursorIndexOfImageUri);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before its statement goes back to the pool, because the statement is
      // what the cursor was built from.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows whose owner is empty plus rows whose owner matches the argument. IS compares NULL
   * safely: a null argument matches rows whose owner is NULL, where = NULL would match nothing.
   * The query has no ORDER BY, so row order is not fixed.
   */
  @Override
  public List<FavoriteDataItem> getAllFavoritesByOwnerAndEmptyOwner(String owner) {
    final String _sql = "\n        SELECT * FROM \n        favorites_room \n        WHERE owner = '' OR owner IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfContactID = _cursor.getColumnIndexOrThrow("contactID");
      final int _cursorIndexOfMOwner = _cursor.getColumnIndexOrThrow("owner");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPreferredAddress = _cursor.getColumnIndexOrThrow("preferred_address");
      final int _cursorIndexOfPreferredAction = _cursor.getColumnIndexOrThrow("preferred_action");
      final int _cursorIndexOfImageUri = _cursor.getColumnIndexOrThrow("image_uri");
      final List<FavoriteDataItem> _result = new ArrayList<FavoriteDataItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavoriteDataItem _item;
        _item = new FavoriteDataItem();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.contactID = _cursor.getInt(_cursorIndexOfContactID);
        _item.mOwner = _cursor.getString(_cursorIndexOfMOwner);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
        _item.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
        _item.imageUri = _cursor.getString(_cursorIndexOfImageUri);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same filter as the list query above, delivered as a stream that emits a fresh list after each
   * change to the table.
   */
  @Override
  public Flowable<List<FavoriteDataItem>> getAllFavoritesByOwnerAndEmptyOwnerFlowable(
      String owner) {
    final String _sql = "\n        SELECT * FROM \n        favorites_room \n        WHERE owner = '' OR owner IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    // RxRoom.createFlowable watches favorites_room through the database's invalidation tracker and
    // calls call() again after each change to that table.
    return RxRoom.createFlowable(__db, new String[]{"favorites_room"}, new Callable<List<FavoriteDataItem>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<FavoriteDataItem> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfContactID = _cursor.getColumnIndexOrThrow("contactID");
          final int _cursorIndexOfMOwner = _cursor.getColumnIndexOrThrow("owner");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfPreferredAddress = _cursor.getColumnIndexOrThrow("preferred_address");
          final int _cursorIndexOfPreferredAction = _cursor.getColumnIndexOrThrow("preferred_action");
          final int _cursorIndexOfImageUri = _cursor.getColumnIndexOrThrow("image_uri");
          final List<FavoriteDataItem> _result = new ArrayList<FavoriteDataItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FavoriteDataItem _item;
            _item = new FavoriteDataItem();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.contactID = _cursor.getInt(_cursorIndexOfContactID);
            _item.mOwner = _cursor.getString(_cursorIndexOfMOwner);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
            _item.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
            _item.imageUri = _cursor.getString(_cursorIndexOfImageUri);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement must stay bound for the next
          // emission.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Looks up one contact's favorite for the given owner or for the shared empty owner, returning
   * null when no row matches. When both kinds of row exist, only the first row the cursor yields
   * is returned, and there is no ORDER BY to decide which one.
   */
  @Override
  public FavoriteDataItem getFavoriteItemByCurrentOwner(int contactId, String owner) {
    final String _sql = "\n        SELECT * FROM \n        favorites_room \n        WHERE contactID IS ? \n        AND (owner IS ? OR owner = '')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contactId);
    _argIndex = 2;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfContactID = _cursor.getColumnIndexOrThrow("contactID");
      final int _cursorIndexOfMOwner = _cursor.getColumnIndexOrThrow("owner");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPreferredAddress = _cursor.getColumnIndexOrThrow("preferred_address");
      final int _cursorIndexOfPreferredAction = _cursor.getColumnIndexOrThrow("preferred_action");
      final int _cursorIndexOfImageUri = _cursor.getColumnIndexOrThrow("image_uri");
      final FavoriteDataItem _result;
      if(_cursor.moveToFirst()) {
        _result = new FavoriteDataItem();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.contactID = _cursor.getInt(_cursorIndexOfContactID);
        _result.mOwner = _cursor.getString(_cursorIndexOfMOwner);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
        _result.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
        _result.imageUri = _cursor.getString(_cursorIndexOfImageUri);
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
   * Filters on contactID, not on the _id key, so the argument is a contact id. Returns null when
   * no row matches, and only the first row when several do.
   */
  @Override
  public FavoriteDataItem getById(int contactId) {
    final String _sql = "\n        SELECT * FROM \n        favorites_room \n        WHERE contactID IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contactId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfContactID = _cursor.getColumnIndexOrThrow("contactID");
      final int _cursorIndexOfMOwner = _cursor.getColumnIndexOrThrow("owner");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPreferredAddress = _cursor.getColumnIndexOrThrow("preferred_address");
      final int _cursorIndexOfPreferredAction = _cursor.getColumnIndexOrThrow("preferred_action");
      final int _cursorIndexOfImageUri = _cursor.getColumnIndexOrThrow("image_uri");
      final FavoriteDataItem _result;
      if(_cursor.moveToFirst()) {
        _result = new FavoriteDataItem();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.contactID = _cursor.getInt(_cursorIndexOfContactID);
        _result.mOwner = _cursor.getString(_cursorIndexOfMOwner);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.preferredAddress = _cursor.getString(_cursorIndexOfPreferredAddress);
        _result.preferredAction = _cursor.getInt(_cursorIndexOfPreferredAction);
        _result.imageUri = _cursor.getString(_cursorIndexOfImageUri);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
