/*
 * Hides calllog rows by setting deleted to 1 while leaving them in the table. Rows are chosen by
 * local id, id list, call type or provisioning user. Only deleteRest, which enforces the size cap,
 * removes rows outright. Fixed queries are compiled once as SharedSQLiteStatements and acquired,
 * bound, run and released on each call. List and array queries are built on each call to fit the
 * input size. Each write commits only if setTransactionSuccessful is reached before
 * endTransaction.
 */
package com.lanvino.common.controller.calllog.db.calllogtable;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

/**
 * Room DAO that flags calllog rows with deleted = 1 (deleteRest removes rows outright). Each write
 * runs synchronously in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SoftDelete_Impl implements SoftDelete {
  private final RoomDatabase __db;

  private final CallTypeConverter __callTypeConverter = new CallTypeConverter();

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRest;

  public SoftDelete_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Flagging a row that is already flagged leaves it unchanged. An id that matches no row
        // changes nothing.
        final String _query = "UPDATE calllog SET deleted = 1 WHERE id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // As in the other deletes, a null user makes the first test true and flags every row. A
        // non-null user flags the rows whose provisioningUser IS that user.
        final String _query = "UPDATE calllog SET deleted = 1 WHERE (? IS NULL OR provisioningUser IS ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery keeps only the user's newest maxCount rows that are still unflagged. The
        // outer query physically deletes the user's other rows, flagged ones included. Example:
        // 100 unflagged and 30 flagged rows with maxCount 100 lose the 30 flagged rows. With 110
        // unflagged and 5 flagged, the 10 oldest unflagged rows and all 5 flagged rows go. A null
        // user is compared with =, so nothing matches.
        final String _query = "DELETE FROM calllog WHERE id NOT IN (SELECT id FROM calllog WHERE deleted = 0 AND provisioningUser = ?2 ORDER BY date DESC LIMIT ?1) AND provisioningUser = ?2";
        return _query;
      }
    };
  }

  @Override
  public void delete(long id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      // Committing depends on reaching this line. An exception from the update leads
      // endTransaction to roll back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returned inside finally so the shared statement is reusable after a failure.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll(String user) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (user == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, user);
      }
      _argIndex = 2;
      if (user == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, user);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteRest(int maxCount, String user) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRest.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // maxCount fills ?1, the LIMIT of the subquery. SQLite treats a negative value as no limit.
      _stmt.bindLong(_argIndex, maxCount);
      _argIndex = 2;
      if (user == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, user);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRest.release(_stmt);
    }
  }

  @Override
  public void delete(List<Long> ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // One placeholder per id; a null element is bound as NULL and flags nothing. The SQL is
    // rebuilt for each call because its length follows the list size.
    _stringBuilder.append("UPDATE calllog SET deleted = 1 WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Binding is done before the transaction, and only the update runs inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(CallType[] callTypes, String user) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // After the n call-type placeholders come two for the user. For example, three types put the
    // user at positions 4 and 5.
    _stringBuilder.append("UPDATE calllog SET deleted = 1 WHERE callType IN (");
    final int _inputSize = callTypes.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" IS NULL OR provisioningUser IS ");
    _stringBuilder.append("?");
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (CallType _item : callTypes) {
      final String _tmp;
      // Types are bound in the converter's stored form, so they compare directly with the callType
      // column.
      _tmp = __callTypeConverter.fromCallType(_item);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp);
      }
      _argIndex ++;
    }
    // The user positions come from the array length, so they always follow the last type.
    _argIndex = 1 + _inputSize;
    if (user == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, user);
    }
    _argIndex = 2 + _inputSize;
    if (user == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, user);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
