/*
 * Stores and looks up name/value rows in the im_meta table. The constructor builds one insertion
 * adapter whose INSERT OR REPLACE statement insert runs inside a transaction, returning the row
 * id. getMetaData queries by an exact name and value pair and maps the first row to an ImMetaData,
 * or returns null when none matches.
 */
package com.lanvino.common.controller.im.storiodb;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvino.common.controller.im.storiodb.entities.ImMetaData;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ImMetaDao_Impl implements ImMetaDao {

	private final RoomDatabase __db;

	private final EntityInsertionAdapter __insertionAdapterOfImMetaData;

	public ImMetaDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfImMetaData = new EntityInsertionAdapter<ImMetaData>(__db) {
			@Override
			public String createQuery() {
				// A null _id lets SQLite assign a new key; a non-null _id that already exists
				// replaces that row instead of failing.
				return "INSERT OR REPLACE INTO `im_meta`(`_id`,`Name`,`Value`) VALUES (?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, ImMetaData value) {
				if (value.getId() == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindLong(1, value.getId());
				}
				// Name and Value are NOT NULL columns, so a null in either makes the insert fail
				// with a constraint error.
				if (value.getName() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getName());
				}
				if (value.getValue() == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.getValue());
				}
			}
		};
	}

	@Override
	public long insert(ImMetaData data) {
		__db.beginTransaction();
		try {
			long _result = __insertionAdapterOfImMetaData.insertAndReturnId(data);
			__db.setTransactionSuccessful();
			return _result;
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public ImMetaData getMetaData(String name, String value) {
		final String _sql = "\n        SELECT * \n        FROM im_meta \n        WHERE Name = ? AND Value = ?\n        ";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		// A bound null makes "= ?" compare against NULL, which matches no row in SQL, so a null
		// name or value always yields null.
		if (name == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, name);
		}
		_argIndex = 2;
		if (value == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, value);
		}
		final Cursor _cursor = __db.query(_statement);
		try {
			final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
			final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
			final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("Value");
			final ImMetaData _result;
			// Only the first matching row is read; further rows with the same name and value are
			// ignored.
			if(_cursor.moveToFirst()) {
				_result = new ImMetaData();
				final Long _tmpId;
				if (_cursor.isNull(_cursorIndexOfId)) {
					_tmpId = null;
				} else {
					_tmpId = _cursor.getLong(_cursorIndexOfId);
				}
				_result.setId(_tmpId);
				_result.setName(_cursor.getString(_cursorIndexOfName));
				_result.setValue(_cursor.getString(_cursorIndexOfValue));
			} else {
				_result = null;
			}
			return _result;
		} finally {
			// The cursor and pooled statement are released even when a column lookup throws.
			_cursor.close();
			_statement.release();
		}
	}
}
