/*
 * Maps rows of the Conversations table to and from ImConversationData objects through a
 * RoomDatabase. Writes go through three statement adapters that are built once in the constructor:
 * insert-or-replace, delete by _id, and update-or-replace by _id. Each write runs inside its own
 * transaction. Reads bind their arguments into a pooled RoomSQLiteQuery, run it, copy each cursor
 * row column by column into a new ImConversationData, and then close the cursor and release the
 * query. The single-row lookups return null when no row matches, and the list lookups return an
 * empty list.
 */
package com.lanvino.common.controller.im.storiodb;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ImConversationDao with hand-written SQL and bind code. The column order and names in
 * the SQL strings below must match the bind positions and the getColumnIndexOrThrow names, so a
 * column added to the table has to be added in every statement and every read loop.
 */
@SuppressWarnings("unchecked")
public final class ImConversationDao_Impl implements ImConversationDao {
  /**
   * The database that all writes and reads go through, and whose transactions wrap each write
   * method.
   */
  private final RoomDatabase __db;

  /**
   * Holds the compiled INSERT OR REPLACE statement, so insert() only binds values and executes.
   */
  private final EntityInsertionAdapter __insertionAdapterOfImConversationData;

  /**
   * Delete adapter keyed only on _id. The other fields of the object passed to delete() are
   * ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfImConversationData;

  /**
   * Update adapter that rewrites every column of the row whose _id matches the object's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfImConversationData;

  /**
   * Builds the three write adapters against the given database. The read methods compile their SQL
   * per call instead.
   */
  public ImConversationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImConversationData = new EntityInsertionAdapter<ImConversationData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that a row conflicting on a uniqueness constraint is deleted and the
        // new row is inserted in its place, rather than the insert failing. The nine placeholders
        // are bound in the column order listed here.
        return "INSERT OR REPLACE INTO `Conversations`(`_id`,`type`,`participants`,`displayName`,`contactId`,`accountId`,`modTime`,`remoteKey`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImConversationData value) {
        // Nullable object fields are bound as SQL NULL instead of being unboxed. A null id leaves
        // the choice of _id to the table definition.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindLong(2, value.getType());
        if (value.getParticipants() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getParticipants());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDisplayName());
        }
        stmt.bindLong(5, value.getContactId());
        if (value.getAccountId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAccountId());
        }
        stmt.bindLong(7, value.getModTime());
        if (value.getRemoteKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getRemoteKey());
        }
        // SQLite has no boolean type, so deleted is stored as 1 for true and 0 for false.
        final int _tmp;
        _tmp = value.isDeleted() ? 1 : 0;
        stmt.bindLong(9, _tmp);
      }
    };
    this.__deletionAdapterOfImConversationData = new EntityDeletionOrUpdateAdapter<ImConversationData>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key decides which row is removed.
        return "DELETE FROM `Conversations` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImConversationData value) {
        // A null id binds NULL, and `_id = NULL` is never true in SQL, so no row is deleted and
        // the count is 0.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfImConversationData = new EntityDeletionOrUpdateAdapter<ImConversationData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that if the new values collide with another row's unique column, SQLite
        // deletes that other row instead of failing the update.
        return "UPDATE OR REPLACE `Conversations` SET `_id` = ?,`type` = ?,`participants` = ?,`displayName` = ?,`contactId` = ?,`accountId` = ?,`modTime` = ?,`remoteKey` = ?,`deleted` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImConversationData value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindLong(2, value.getType());
        if (value.getParticipants() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getParticipants());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDisplayName());
        }
        stmt.bindLong(5, value.getContactId());
        if (value.getAccountId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAccountId());
        }
        stmt.bindLong(7, value.getModTime());
        if (value.getRemoteKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getRemoteKey());
        }
        final int _tmp;
        _tmp = value.isDeleted() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        // The tenth parameter is the WHERE key and takes the same id as the first. The row
        // therefore keeps its _id, and a null id matches nothing, giving a count of 0.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getId());
        }
      }
    };
  }

  /**
   * Returns the row id SQLite reports for the inserted row. Any exception from the insert skips
   * setTransactionSuccessful, so endTransaction rolls the insert back and the exception reaches
   * the caller.
   */
  @Override
  public long insert(final ImConversationData imConversationData) {
    // setTransactionSuccessful must come after the write and before endTransaction. Without it,
    // endTransaction discards the change.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfImConversationData.insertAndReturnId(imConversationData);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows removed: 1 when a row with the object's id existed, and 0 when none
   * did or the id was null.
   */
  @Override
  public int delete(final ImConversationData imConversationData) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle executes the bound DELETE and reports the affected row count, which is accumulated
      // into the total.
      _total +=__deletionAdapterOfImConversationData.handle(imConversationData);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows changed. For example, an object whose id matches no row yields 0
   * and leaves the table untouched.
   */
  @Override
  public int update(final ImConversationData imConversationData) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // The count comes from the UPDATE itself. Rows that OR REPLACE deletes because of a conflict
      // are not part of it.
      _total +=__updateAdapterOfImConversationData.handle(imConversationData);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Looks up one conversation by primary key and returns null when no row has that id. The read is
   * not wrapped in a transaction.
   */
  @Override
  public ImConversationData getById(final long id) {
    // The SQL spans several lines only for layout, and the embedded newlines and spaces are
    // whitespace to SQLite. IS behaves like = here because the bound id is a primitive long and
    // can never be NULL.
    final String _sql = "\n"
            + "        SELECT * FROM \n"
            + "        Conversations \n"
            + "        WHERE _id IS ?";
    // acquire takes a query object sized for one argument from Room's pool. It must be handed back
    // with release once the cursor is finished.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Argument positions are 1-based, matching the single placeholder in the SQL.
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before any row is read. A missing column
      // throws immediately rather than returning a wrong value.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfRemoteKey = _cursor.getColumnIndexOrThrow("remoteKey");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final ImConversationData _result;
      // Only the first row is read, so a query that matched several rows still yields one object.
      if(_cursor.moveToFirst()) {
        _result = new ImConversationData();
        final Long _tmpId;
        // _id is checked for NULL so that it maps to a null Long. Reading it with getLong alone
        // could not express a missing key.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpParticipants;
        _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
        _result.setParticipants(_tmpParticipants);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _result.setDisplayName(_tmpDisplayName);
        final int _tmpContactId;
        _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
        _result.setContactId(_tmpContactId);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final String _tmpRemoteKey;
        _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
        _result.setRemoteKey(_tmpRemoteKey);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        // Any nonzero stored value reads as true. For example, 2 becomes true and 0 becomes false,
        // the inverse of the 1/0 written by the insert and update adapters.
        _tmpDeleted = _tmp != 0;
        _result.setDeleted(_tmpDeleted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping throws, so the pooled
      // statement is not lost.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every conversation, including those flagged deleted. The SQL has no ORDER BY, so the
   * list order is whatever SQLite returns.
   */
  @Override
  public List<ImConversationData> getAll() {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Conversations\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfRemoteKey = _cursor.getColumnIndexOrThrow("remoteKey");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      // The list is pre-sized to the cursor's row count, so adding rows never grows the backing
      // array.
      final List<ImConversationData> _result = new ArrayList<ImConversationData>(_cursor.getCount());
      // moveToNext starts before the first row, so an empty table skips the loop and returns an
      // empty list.
      while(_cursor.moveToNext()) {
        final ImConversationData _item;
        _item = new ImConversationData();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpParticipants;
        _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
        _item.setParticipants(_tmpParticipants);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item.setDisplayName(_tmpDisplayName);
        final int _tmpContactId;
        _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
        _item.setContactId(_tmpContactId);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        _item.setAccountId(_tmpAccountId);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item.setModTime(_tmpModTime);
        final String _tmpRemoteKey;
        _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
        _item.setRemoteKey(_tmpRemoteKey);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        // Each row produces a fresh object, so the list holds no shared instances.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first conversation whose participants text equals the argument exactly, or null
   * when none does. Without an ORDER BY, which match counts as first is not fixed.
   */
  @Override
  public ImConversationData getConversationByParticipants(final String participants) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Conversations \n"
            + "        WHERE participants = ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Passing null binds NULL, and `participants = NULL` never matches. A null argument therefore
    // always returns null, even if rows store NULL participants.
    if (participants == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, participants);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfRemoteKey = _cursor.getColumnIndexOrThrow("remoteKey");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final ImConversationData _result;
      // When no row matches, the result stays null rather than an empty object.
      if(_cursor.moveToFirst()) {
        _result = new ImConversationData();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpParticipants;
        _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
        _result.setParticipants(_tmpParticipants);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _result.setDisplayName(_tmpDisplayName);
        final int _tmpContactId;
        _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
        _result.setContactId(_tmpContactId);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final String _tmpRemoteKey;
        _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
        _result.setRemoteKey(_tmpRemoteKey);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _result.setDeleted(_tmpDeleted);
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
   * Finds a conversation by remote key and type together. Both must match, so the same key stored
   * under a different type is not returned.
   */
  @Override
  public ImConversationData getConversationByRemoteKeyAndType(final String remoteKey,
      final int type) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Conversations \n"
            + "        WHERE remoteKey = ? \n"
            + "          AND type = ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null remoteKey matches no row for the same reason as a null participants value, so the
    // method returns null.
    if (remoteKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, remoteKey);
    }
    // The type goes into the second placeholder, after the remote key, in the order the SQL names
    // them.
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfRemoteKey = _cursor.getColumnIndexOrThrow("remoteKey");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final ImConversationData _result;
      if(_cursor.moveToFirst()) {
        _result = new ImConversationData();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpParticipants;
        _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
        _result.setParticipants(_tmpParticipants);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _result.setDisplayName(_tmpDisplayName);
        final int _tmpContactId;
        _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
        _result.setContactId(_tmpContactId);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _result.setModTime(_tmpModTime);
        final String _tmpRemoteKey;
        _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
        _result.setRemoteKey(_tmpRemoteKey);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _result.setDeleted(_tmpDeleted);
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
   * Returns all conversations stored under one account, in no guaranteed order. An account with no
   * conversations gives an empty list.
   */
  @Override
  public List<ImConversationData> getConversationsByAccount(final String accountId) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Conversations \n"
            + "        WHERE accountId = ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null accountId binds NULL, and `accountId = NULL` matches nothing, so the result is an
    // empty list rather than the rows with no account.
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfRemoteKey = _cursor.getColumnIndexOrThrow("remoteKey");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final List<ImConversationData> _result = new ArrayList<ImConversationData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImConversationData _item;
        _item = new ImConversationData();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpParticipants;
        _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
        _item.setParticipants(_tmpParticipants);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item.setDisplayName(_tmpDisplayName);
        final int _tmpContactId;
        _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
        _item.setContactId(_tmpContactId);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        _item.setAccountId(_tmpAccountId);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item.setModTime(_tmpModTime);
        final String _tmpRemoteKey;
        _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
        _item.setRemoteKey(_tmpRemoteKey);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns conversations whose type equals either argument, newest first. Passing the same value
   * twice simply filters on that one type.
   */
  @Override
  public List<ImConversationData> getAllSmsConversationsByModTime(final int smsSipType,
      final int transientSmsType) {
    // DESC puts the largest modTime first. For example, rows with modTime 300, 100 and 200 come
    // back in the order 300, 200, 100. Rows with equal modTime have no fixed relative order.
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Conversations \n"
            + "        WHERE type IN (?, ?) \n"
            + "        ORDER BY modTime DESC  \n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The two types are bound to the IN list's placeholders in argument order.
    _statement.bindLong(_argIndex, smsSipType);
    _argIndex = 2;
    _statement.bindLong(_argIndex, transientSmsType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfRemoteKey = _cursor.getColumnIndexOrThrow("remoteKey");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final List<ImConversationData> _result = new ArrayList<ImConversationData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImConversationData _item;
        _item = new ImConversationData();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpParticipants;
        _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
        _item.setParticipants(_tmpParticipants);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item.setDisplayName(_tmpDisplayName);
        final int _tmpContactId;
        _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
        _item.setContactId(_tmpContactId);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        _item.setAccountId(_tmpAccountId);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item.setModTime(_tmpModTime);
        final String _tmpRemoteKey;
        _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
        _item.setRemoteKey(_tmpRemoteKey);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the same query shape as the SMS variant with a different pair of types. Results are again
   * sorted by modTime from highest to lowest.
   */
  @Override
  public List<ImConversationData> getAllImConversationsByModTime(final int type,
      final int presenceRemoteType) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "        FROM Conversations \n"
            + "        WHERE type IN (?, ?) \n"
            + "        ORDER BY modTime DESC  \n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The first placeholder takes type and the second takes presenceRemoteType. Both are compared
    // against the type column only.
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    _statement.bindLong(_argIndex, presenceRemoteType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfParticipants = _cursor.getColumnIndexOrThrow("participants");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfContactId = _cursor.getColumnIndexOrThrow("contactId");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfModTime = _cursor.getColumnIndexOrThrow("modTime");
      final int _cursorIndexOfRemoteKey = _cursor.getColumnIndexOrThrow("remoteKey");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final List<ImConversationData> _result = new ArrayList<ImConversationData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImConversationData _item;
        _item = new ImConversationData();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpParticipants;
        _tmpParticipants = _cursor.getString(_cursorIndexOfParticipants);
        _item.setParticipants(_tmpParticipants);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item.setDisplayName(_tmpDisplayName);
        final int _tmpContactId;
        _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
        _item.setContactId(_tmpContactId);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        _item.setAccountId(_tmpAccountId);
        final long _tmpModTime;
        _tmpModTime = _cursor.getLong(_cursorIndexOfModTime);
        _item.setModTime(_tmpModTime);
        final String _tmpRemoteKey;
        _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
        _item.setRemoteKey(_tmpRemoteKey);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp != 0;
        _item.setDeleted(_tmpDeleted);
        _result.add(_item);
      }
      // The returned list is independent of the cursor, which the finally block closes right
      // after.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
