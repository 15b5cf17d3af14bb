/*
 * Stores and reads call log rows in the calllog SQLite table through a Room database, turning each
 * row to and from a CallLogEntity of 22 columns. Writes go through one insert adapter, one update
 * adapter and one shared mark-read statement, each run inside a transaction on __db. Reads bind
 * their arguments when the method is called, then either run the query at once (the blocking
 * methods, which release the statement in finally) or defer it into a Maybe, Single or Flowable
 * whose Callable runs it on subscription and releases the statement in finalize. The Flowable
 * methods re-run their query each time Room reports a change to the calllog table. Many filters
 * treat a null provisioning user as every user, while the ones that compare with = match no row
 * for null.
 */
package com.lanvino.common.controller.calllog.db.calllogapi;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.db.calllogtable.CallType;
import com.lanvino.common.controller.calllog.db.calllogtable.CallTypeConverter;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each method builds its statement per call, except the three write statements made once in the
 * constructor; the only state kept between calls is those statements, the database handle and the
 * converter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CallLogApiDao_Impl implements CallLogApiDao {
	// Database every statement runs against; it supplies the transactions around the writes, the
	// cursors for the reads and the table-change tracking that the Flowable methods depend on.
	private final RoomDatabase __db;
	// One converter shared by every bind and every read: fromCallType gives the text stored in the
	// callType column, toCallType turns that text back, and a null text is bound as SQL NULL.
	private final CallTypeConverter __callTypeConverter = new CallTypeConverter();
	// Made once in the constructor and reused by both put overloads; it holds the INSERT OR
	// REPLACE text and binds one entity per execution.
	private final EntityInsertionAdapter __insertionAdapterOfCallLogEntity;
	// Reused by both update overloads; its statement finds the row by id, so an entity whose id is
	// not in the table changes nothing and adds 0 to the returned count.
	private final EntityDeletionOrUpdateAdapter __updateAdapterOfCallLogEntity;
	// Statement used only by markAllRead; every acquire must be matched by a release, which
	// markAllRead does in its finally block after the transaction ends.
	private final SharedSQLiteStatement __preparedStmtOfMarkAllRead;

	// Prepares the three write statements against the given database up front; the read queries
	// are not prepared here but built and bound in each read method.
	public CallLogApiDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfCallLogEntity = new EntityInsertionAdapter<CallLogEntity>(__db) {
			@Override
			public String createQuery() {
				// The column list fixes the bind indexes 1 to 22 in bind below, so the two must
				// change together. nullif(?, 0) sends an id of 0 as NULL, so the table picks the
				// key instead of storing 0: an entity with id 0 is inserted with NULL, one with id
				// 57 keeps 57. OR REPLACE means a row that clashes on a unique key is replaced
				// rather than making the insert fail.
				return "INSERT OR REPLACE INTO `calllog`(`id`,`number`,`callType`,`date`,`durationSeconds`,`provisioningUser`,`accountId`,`accountUsername`,`accountDomain`,`remoteDomain`,`remoteName`,`recordFileName`,`forwardedTo`,`hostedCollab`,`externalId`,`unread`,`uniqueId`,`serverId`,`syncRevision`,`deviceName`,`deleted`,`videoCall`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			// Binds one entity in column order. Each text field is checked and bound with bindNull
			// when absent, since bindString needs a value; numeric and boolean getters are bound
			// directly with no null case.
			@Override
			public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
				// Bound as given; the 0 case is turned into NULL by nullif in the SQL, not here.
				stmt.bindLong(1, value.getId());
				if (value.getNumber() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getNumber());
				}
				// The CallType is stored as the converter's text; if the converter gives null for
				// this value, the callType column is written as NULL, which the string comparisons
				// in the queries below never match.
				final String _tmp;
				_tmp = __callTypeConverter.fromCallType(value.getCallType());
				if (_tmp == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, _tmp);
				}
				// date and durationSeconds are bound as longs; reads later take date back as a
				// long and durationSeconds as an int.
				stmt.bindLong(4, value.getDate());
				stmt.bindLong(5, value.getDurationSeconds());
				if (value.getProvisioningUser() == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.getProvisioningUser());
				}
				// accountId is bound as a long here and read back with getInt in every query
				// below.
				stmt.bindLong(7, value.getAccountId());
				if (value.getAccountUsername() == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, value.getAccountUsername());
				}
				if (value.getAccountDomain() == null) {
					stmt.bindNull(9);
				} else {
					stmt.bindString(9, value.getAccountDomain());
				}
				if (value.getRemoteDomain() == null) {
					stmt.bindNull(10);
				} else {
					stmt.bindString(10, value.getRemoteDomain());
				}
				if (value.getRemoteName() == null) {
					stmt.bindNull(11);
				} else {
					stmt.bindString(11, value.getRemoteName());
				}
				if (value.getRecordFileName() == null) {
					stmt.bindNull(12);
				} else {
					stmt.bindString(12, value.getRecordFileName());
				}
				if (value.getForwardedTo() == null) {
					stmt.bindNull(13);
				} else {
					stmt.bindString(13, value.getForwardedTo());
				}
				// Booleans are written as 1 or 0. Queries such as unread = 1 and deleted = 0 rely
				// on exactly these two values, and reads turn any non-zero value back into true.
				final int _tmp_1;
				_tmp_1 = value.getHostedCollab() ? 1 : 0;
				stmt.bindLong(14, _tmp_1);
				if (value.getExternalId() == null) {
					stmt.bindNull(15);
				} else {
					stmt.bindString(15, value.getExternalId());
				}
				final int _tmp_2;
				_tmp_2 = value.getUnread() ? 1 : 0;
				stmt.bindLong(16, _tmp_2);
				if (value.getUniqueId() == null) {
					stmt.bindNull(17);
				} else {
					stmt.bindString(17, value.getUniqueId());
				}
				// serverId and syncRevision are bound as longs with no null handling;
				// getByServerId later matches serverId with IS.
				stmt.bindLong(18, value.getServerId());
				stmt.bindLong(19, value.getSyncRevision());
				if (value.getDeviceName() == null) {
					stmt.bindNull(20);
				} else {
					stmt.bindString(20, value.getDeviceName());
				}
				// deleted is written as 1 or 0, which is the value the deletedFlag arguments of
				// get, getBlocking and getAll are compared against.
				final int _tmp_3;
				_tmp_3 = value.getDeleted() ? 1 : 0;
				stmt.bindLong(21, _tmp_3);
				// videoCall is index 22, the last value of the VALUES list; a new column has to be
				// bound after it and added at the same place in the column list.
				final int _tmp_4;
				_tmp_4 = value.getVideoCall() ? 1 : 0;
				stmt.bindLong(22, _tmp_4);
			}
		};
		// Same bind scheme as the insert adapter plus a 23rd index for the WHERE clause.
		this.__updateAdapterOfCallLogEntity = new EntityDeletionOrUpdateAdapter<CallLogEntity>(__db) {
			@Override
			public String createQuery() {
				// Rewrites every column of the row whose id equals the 23rd argument, setting id
				// to itself at index 1. OR ABORT makes a constraint failure throw, which skips
				// setTransactionSuccessful in update, so endTransaction rolls the change back.
				return "UPDATE OR ABORT `calllog` SET `id` = ?,`number` = ?,`callType` = ?,`date` = ?,`durationSeconds` = ?,`provisioningUser` = ?,`accountId` = ?,`accountUsername` = ?,`accountDomain` = ?,`remoteDomain` = ?,`remoteName` = ?,`recordFileName` = ?,`forwardedTo` = ?,`hostedCollab` = ?,`externalId` = ?,`unread` = ?,`uniqueId` = ?,`serverId` = ?,`syncRevision` = ?,`deviceName` = ?,`deleted` = ?,`videoCall` = ? WHERE `id` = ?";
			}

			// Indexes 1 to 22 follow the same order as the insert bind, so a field added to the
			// entity must be bound at the same position in both places.
			@Override
			public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
				stmt.bindLong(1, value.getId());
				if (value.getNumber() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getNumber());
				}
				// The callType is converted the same way as in the insert, so an updated row
				// stores the same text an inserted one would.
				final String _tmp;
				_tmp = __callTypeConverter.fromCallType(value.getCallType());
				if (_tmp == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, _tmp);
				}
				stmt.bindLong(4, value.getDate());
				stmt.bindLong(5, value.getDurationSeconds());
				if (value.getProvisioningUser() == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.getProvisioningUser());
				}
				stmt.bindLong(7, value.getAccountId());
				if (value.getAccountUsername() == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, value.getAccountUsername());
				}
				if (value.getAccountDomain() == null) {
					stmt.bindNull(9);
				} else {
					stmt.bindString(9, value.getAccountDomain());
				}
				if (value.getRemoteDomain() == null) {
					stmt.bindNull(10);
				} else {
					stmt.bindString(10, value.getRemoteDomain());
				}
				if (value.getRemoteName() == null) {
					stmt.bindNull(11);
				} else {
					stmt.bindString(11, value.getRemoteName());
				}
				if (value.getRecordFileName() == null) {
					stmt.bindNull(12);
				} else {
					stmt.bindString(12, value.getRecordFileName());
				}
				if (value.getForwardedTo() == null) {
					stmt.bindNull(13);
				} else {
					stmt.bindString(13, value.getForwardedTo());
				}
				final int _tmp_1;
				_tmp_1 = value.getHostedCollab() ? 1 : 0;
				stmt.bindLong(14, _tmp_1);
				if (value.getExternalId() == null) {
					stmt.bindNull(15);
				} else {
					stmt.bindString(15, value.getExternalId());
				}
				final int _tmp_2;
				_tmp_2 = value.getUnread() ? 1 : 0;
				stmt.bindLong(16, _tmp_2);
				if (value.getUniqueId() == null) {
					stmt.bindNull(17);
				} else {
					stmt.bindString(17, value.getUniqueId());
				}
				stmt.bindLong(18, value.getServerId());
				stmt.bindLong(19, value.getSyncRevision());
				if (value.getDeviceName() == null) {
					stmt.bindNull(20);
				} else {
					stmt.bindString(20, value.getDeviceName());
				}
				final int _tmp_3;
				_tmp_3 = value.getDeleted() ? 1 : 0;
				stmt.bindLong(21, _tmp_3);
				final int _tmp_4;
				_tmp_4 = value.getVideoCall() ? 1 : 0;
				stmt.bindLong(22, _tmp_4);
				// Index 23 feeds WHERE id = ? with the same id as index 1, so an update finds a
				// row and keeps its id; it cannot move a row to a new id.
				stmt.bindLong(23, value.getId());
			}
		};
		// Statement created lazily by acquire from the text below and reused across markAllRead
		// calls.
		this.__preparedStmtOfMarkAllRead = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// Both placeholders receive provisioningUser. With null, ? IS NULL is true and
				// unread rows of every user are cleared. With a value such as "u1",
				// provisioningUser IS 'u1' is true only for rows of that user and false for rows
				// with NULL user. Rows already at unread = 0 are not touched.
				final String _query = "\n" +
						"        UPDATE calllog\n" +
						"        SET unread = 0\n" +
						"        WHERE unread = 1 AND (? IS NULL OR provisioningUser IS ?)";
				return _query;
			}
		};
	}

	// Inserts or replaces one row in a transaction and returns the row id SQLite reports for it.
	// setTransactionSuccessful is reached only when the insert did not throw, so a failed insert
	// is rolled back by endTransaction.
	@Override
	public long put(final CallLogEntity callLog) {
		__db.beginTransaction();
		try {
			// With an id of 0 the returned value is the key the table picked, which is how a
			// caller learns the id of a new row.
			long _result = __insertionAdapterOfCallLogEntity.insertAndReturnId(callLog);
			__db.setTransactionSuccessful();
			return _result;
		} finally {
			// endTransaction runs on every path; without the success mark above it rolls back.
			__db.endTransaction();
		}
	}

	// Inserts the whole list in one transaction, so if any entity throws, none of the rows stay
	// written. The returned ids follow the order of the input list, one per entity.
	@Override
	public List<Long> put(final List<CallLogEntity> callLogs) {
		__db.beginTransaction();
		try {
			// Each entity goes through the same bind and nullif rule as the single put, so
			// entities with id 0 each get their own new key.
			List<Long> _result = __insertionAdapterOfCallLogEntity.insertAndReturnIdsList(callLogs);
			__db.setTransactionSuccessful();
			return _result;
		} finally {
			__db.endTransaction();
		}
	}

	// Updates one entity in a transaction and returns how many rows changed: the count from the
	// UPDATE, 0 when no row has that id.
	@Override
	public int update(final CallLogEntity callLog) {
		__db.beginTransaction();
		try {
			int _total = 0;
			// handle runs the UPDATE once for this entity; adding to a zero total simply passes
			// its changed-row count through.
			_total += __updateAdapterOfCallLogEntity.handle(callLog);
			__db.setTransactionSuccessful();
			return _total;
		} finally {
			__db.endTransaction();
		}
	}

	// Updates each entity in turn inside one transaction and returns the summed changed-row count.
	// If, for example, three entities are passed and two ids each match one row while the third
	// matches none, the result is 2. A throw on any entity rolls back all of them.
	@Override
	public int update(final List<CallLogEntity> callLogs) {
		__db.beginTransaction();
		try {
			int _total = 0;
			// handleMultiple binds and runs the statement once per entity in list order, summing
			// what each run changed.
			_total += __updateAdapterOfCallLogEntity.handleMultiple(callLogs);
			__db.setTransactionSuccessful();
			return _total;
		} finally {
			__db.endTransaction();
		}
	}

	// Sets unread to 0 on the unread rows of one user, or of every user when provisioningUser is
	// null, inside a transaction; nothing is returned.
	@Override
	public void markAllRead(final String provisioningUser) {
		// Acquired before the transaction starts and released only in the finally block below, so
		// the same statement object is not handed out twice at once by this method.
		final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllRead.acquire();
		__db.beginTransaction();
		try {
			// Index 1 is the ? IS NULL test and index 2 the comparison; both need the same value,
			// bound as NULL or as text.
			int _argIndex = 1;
			if (provisioningUser == null) {
				_stmt.bindNull(_argIndex);
			} else {
				_stmt.bindString(_argIndex, provisioningUser);
			}
			_argIndex = 2;
			if (provisioningUser == null) {
				_stmt.bindNull(_argIndex);
			} else {
				_stmt.bindString(_argIndex, provisioningUser);
			}
			// The number of changed rows returned by executeUpdateDelete is dropped, so a caller
			// cannot tell whether any row was unread.
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			// The transaction is ended before the statement is released, so the statement goes
			// back only after the commit or rollback.
			__db.endTransaction();
			__preparedStmtOfMarkAllRead.release(_stmt);
		}
	}

	// Looks up one row by id, limited to the user (any user for null) and to rows whose deleted
	// column equals deletedFlag, e.g. 0 for live rows and 1 for deleted ones. The query runs only
	// when the Maybe is subscribed: a match is emitted as the entity, no match makes the Callable
	// return null and the Maybe complete empty.
	@Override
	public Maybe<CallLogEntity> get(final long id,
									final String provisioningUser, final int deletedFlag) {
		// id IS ? acts like id = ? for the long id. The four placeholders are id, user, user and
		// deletedFlag, in that order.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE id IS ? AND (? IS NULL OR provisioningUser IS ?) AND deleted = ?";
		// The statement is acquired and bound here, at call time; each subscription to the
		// returned Maybe re-runs this same bound query.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, id);
		_argIndex = 2;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 3;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 4;
		// deletedFlag is compared with =, so only the values 0 and 1 that the adapters write can
		// match.
		_statement.bindLong(_argIndex, deletedFlag);
		// Nothing touches the database until subscription; the thread the query runs on is
		// whichever one subscribes.
		return Maybe.fromCallable(new Callable<CallLogEntity>() {
			@Override
			public CallLogEntity call() throws Exception {
				// Room rejects a query on the main thread unless the database was built to allow
				// it, so the subscriber picks a background scheduler.
				final Cursor _cursor = __db.query(_statement);
				try {
					// Column indexes are looked up by name once before reading, so the mapping
					// does not depend on the order of columns in SELECT *; a missing column throws
					// IllegalArgumentException before any row is read.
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
					final CallLogEntity _result;
					// Only the first row is read; if several rows matched, the rest would be
					// ignored.
					if (_cursor.moveToFirst()) {
						final long _tmpId;
						_tmpId = _cursor.getLong(_cursorIndexOfId);
						final String _tmpNumber;
						_tmpNumber = _cursor.getString(_cursorIndexOfNumber);
						final CallType _tmpCallType;
						final String _tmp;
						_tmp = _cursor.getString(_cursorIndexOfCallType);
						// The stored text goes back through the converter; a NULL column reaches
						// toCallType as null and the entity gets whatever it returns.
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
						// Any non-zero value reads as true, matching the 1 written for true by
						// both adapters.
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
						// Constructor arguments follow the table's column order, the same order as
						// the binds; a new field must be added to the constructor call in every
						// query method.
						_result = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
					} else {
						// A null result makes the Maybe complete without a value instead of
						// failing.
						_result = null;
					}
					return _result;
				} finally {
					// The cursor is closed on every path, including a throw while mapping a
					// column.
					_cursor.close();
				}
			}

			// The bound statement is released only when this Callable is garbage collected, not
			// after each run, so repeated subscriptions to the same Maybe can reuse it.
			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	// Same filter and row mapping as get, but it runs at once on the calling thread and returns
	// null rather than an empty Maybe when no row matches.
	@Override
	public CallLogEntity getBlocking(final long id,
									 final String provisioningUser, final int deletedFlag) {
		// Same SQL and four arguments as get: id, user, user, deletedFlag.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE id IS ? AND (? IS NULL OR provisioningUser IS ?) AND deleted = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, id);
		_argIndex = 2;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 3;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 4;
		_statement.bindLong(_argIndex, deletedFlag);
		// The query runs immediately, so the caller's thread must be one on which Room allows
		// database access.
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
			final CallLogEntity _result;
			// As in get, only the first matching row is turned into an entity.
			if (_cursor.moveToFirst()) {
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
				_result = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
			} else {
				// No match returns null to the caller, who must check for it.
				_result = null;
			}
			return _result;
		} finally {
			// Cursor and statement are both released in finally, because nothing can re-run this
			// query once the method returns.
			_cursor.close();
			_statement.release();
		}
	}

	// Fetches a row by id alone, with no user filter and no deleted filter, so a soft-deleted row
	// or one of another user is still returned. Returns null when the id is absent. Runs on the
	// calling thread.
	@Override
	public CallLogEntity getById(final long id) {
		// One placeholder, the id; IS behaves like = for the long bound here.
		final String _sql = "SELECT * FROM calllog WHERE id IS ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, id);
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
			final CallLogEntity _result;
			// Only the first row becomes an entity; the rest of the cursor, if any, is ignored.
			if (_cursor.moveToFirst()) {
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
				_result = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
			} else {
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	// Lists the user's rows (every user for null) whose deleted column equals deletedFlag, newest
	// date first. The Callable builds a list and never returns null, so the Single emits a list in
	// all cases, empty when nothing matches.
	@Override
	public Single<List<CallLogEntity>> getAll(
			final String provisioningUser, final int deletedFlag) {
		// ORDER BY date DESC puts the largest date first; rows with the same date come in no
		// guaranteed order.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE (? IS NULL OR provisioningUser IS ?) AND deleted = ?\n" +
				"        ORDER BY date DESC";
		// Three placeholders: user, user, deletedFlag.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 2;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 3;
		_statement.bindLong(_argIndex, deletedFlag);
		// Deferred like get; each subscription runs the query again with the arguments bound here.
		return Single.fromCallable(new Callable<List<CallLogEntity>>() {
			@Override
			public List<CallLogEntity> call() throws Exception {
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
					// The list is sized from the cursor count; moveToNext from the position before
					// the first row visits every row once in the order the query produced.
					final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
					// Each pass maps the current row with the same steps as the single-row methods
					// and appends it, so the list order equals the ORDER BY order.
					while(_cursor.moveToNext()) {
						final CallLogEntity _item;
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
						_item = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
						_result.add(_item);
					}
					// An empty cursor leaves the list empty, which the Single emits as a normal
					// value.
					return _result;
				} finally {
					_cursor.close();
				}
			}

			// As in get, the statement lives until this Callable is collected, so the same Single
			// can be subscribed more than once.
			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	// Finds the newest live row of one call type for one user. Unlike most queries here there is
	// no null-means-all branch: with a null user, provisioningUser IS ? matches only rows whose
	// user is NULL. The Maybe completes empty when no such row exists.
	@Override
	public Maybe<CallLogEntity> getLast(final CallType callType,
										final String provisioningUser) {
		// deleted = 0 is fixed, so soft-deleted rows never count; ORDER BY date DESC LIMIT 1 keeps
		// the row with the largest date.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE (callType IS ? AND provisioningUser IS ?) AND deleted = 0\n" +
				"        ORDER BY date DESC LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		final String _tmp;
		// The CallType argument goes through the same converter as stored values, so the
		// comparison is text to text; a null callType binds NULL, which IS matches only against a
		// NULL callType column.
		_tmp = __callTypeConverter.fromCallType(callType);
		if (_tmp == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, _tmp);
		}
		_argIndex = 2;
		// Index 2 is compared with IS: "u1" matches rows of that user, null matches rows with no
		// user.
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// Deferred query; the Callable returns null for no match, which empties the Maybe.
		return Maybe.fromCallable(new Callable<CallLogEntity>() {
			@Override
			public CallLogEntity call() throws Exception {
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
					final CallLogEntity _result;
					// LIMIT 1 leaves at most one row, and it is the newest one.
					if (_cursor.moveToFirst()) {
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
						_result = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
					} else {
						// No live row of that type for that user yields null and an empty Maybe.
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

	// Returns the unread, live rows of exactly one user, in no set order. The plain = means a null
	// user matches no row, so for null the Single emits an empty list.
	@Override
	public Single<List<CallLogEntity>> getAllUnread(final String provisioningUser) {
		// unread = 1 and deleted = 0 depend on the 1/0 booleans written by the adapters.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE unread = 1 AND deleted = 0 AND provisioningUser = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		// Binding NULL here still runs the query, but provisioningUser = NULL is never true, so no
		// row comes back.
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// Deferred like the other Single queries; the list is never null.
		return Single.fromCallable(new Callable<List<CallLogEntity>>() {
			@Override
			public List<CallLogEntity> call() throws Exception {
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
					final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
					while(_cursor.moveToNext()) {
						final CallLogEntity _item;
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
						_item = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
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

	// Streams the user's live rows (every user for null), newest first, and re-runs the query
	// whenever Room marks the calllog table changed, emitting a fresh list each time.
	@Override
	public Flowable<List<CallLogEntity>> callLogChanges(
			final String provisioningUser) {
		// Same filter as getAll with deletedFlag fixed at 0.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE (? IS NULL OR provisioningUser IS ?) AND deleted = 0\n" +
				"        ORDER BY date DESC";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 2;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// The table array tells Room which changes trigger a new emission. Any write to calllog
		// re-runs the whole query, even one that touched only rows this filter excludes, so a
		// subscriber can receive a list equal to the previous one.
		return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<List<CallLogEntity>>() {
			@Override
			public List<CallLogEntity> call() throws Exception {
				// Each emission runs this query again with the arguments bound once in
				// callLogChanges.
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
					final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
					while(_cursor.moveToNext()) {
						final CallLogEntity _item;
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
						_item = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
						_result.add(_item);
					}
					// A fresh list is built for every run, so earlier emitted lists are not
					// modified by later changes.
					return _result;
				} finally {
					_cursor.close();
				}
			}

			// The statement is kept for the life of the Flowable's Callable, since it is re-run on
			// every table change.
			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	// Returns live rows of one user whose callType is any of the given types. The IN list gets one
	// placeholder per array element, so the SQL text is built per call and depends on the array
	// length.
	@Override
	public Single<List<CallLogEntity>> getAllByCallTypes(final CallType[] callTypes,
														 final String provisioningUser) {
		// Builds, for two types, SELECT * FROM calllog WHERE callType IN (?,?) AND
		// provisioningUser = ? AND deleted = 0, with the same leading newline and spaces as the
		// fixed queries.
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("\n");
		_stringBuilder.append("        SELECT * FROM calllog");
		_stringBuilder.append("\n");
		_stringBuilder.append("        WHERE callType IN (");
		// callTypes must not be null; reading length throws NullPointerException before any SQL is
		// built.
		final int _inputSize = callTypes.length;
		// Writes n question marks separated by commas, e.g. ?,?,? for three types.
		StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(") AND provisioningUser = ");
		_stringBuilder.append("?");
		_stringBuilder.append(" AND deleted = 0");
		final String _sql = _stringBuilder.toString();
		// One placeholder per type plus one for the user: three types give 4 arguments.
		final int _argCount = _inputSize + 1;
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
		int _argIndex = 1;
		// Types fill indexes 1 to n in array order through the converter; a type the converter
		// maps to null binds NULL, which IN never matches, so it adds no rows.
		for (CallType _item : callTypes) {
			final String _tmp;
			_tmp = __callTypeConverter.fromCallType(_item);
			if (_tmp == null) {
				_statement.bindNull(_argIndex);
			} else {
				_statement.bindString(_argIndex, _tmp);
			}
			_argIndex ++;
		}
		// Sets the user's index to n + 1, e.g. 4 for three types, which is where the loop above
		// already left it.
		_argIndex = 1 + _inputSize;
		// provisioningUser = ? with NULL matches no row, so a null user gives an empty list.
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// Deferred like the other Single queries; a list, possibly empty, is emitted on each
		// subscription.
		return Single.fromCallable(new Callable<List<CallLogEntity>>() {
			@Override
			public List<CallLogEntity> call() throws Exception {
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
					// No ORDER BY is used, so the list comes back in whatever order SQLite returns
					// the rows.
					final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
					while(_cursor.moveToNext()) {
						final CallLogEntity _item_1;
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
						_item_1 = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
						_result.add(_item_1);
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

	// Returns every row with this serverId for the user (any user for null), deleted or not. The
	// Callable returns a list and never null, so the Maybe always succeeds with a list, possibly
	// empty, rather than completing empty.
	@Override
	public Maybe<List<CallLogEntity>> getByServerId(final long serverId,
													final String provisioningUser) {
		// serverId IS ? matches the long bound here; there is no deleted test, so soft-deleted
		// rows are included.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE serverId IS ? AND (? IS NULL OR provisioningUser IS ?)";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
		int _argIndex = 1;
		// Three placeholders: serverId, user, user.
		_statement.bindLong(_argIndex, serverId);
		_argIndex = 2;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 3;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// A Maybe of a list: a missing serverId yields an empty list, not an empty Maybe.
		return Maybe.fromCallable(new Callable<List<CallLogEntity>>() {
			@Override
			public List<CallLogEntity> call() throws Exception {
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
					// More than one row can match one serverId, which is why every row is
					// collected instead of only the first.
					final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
					while(_cursor.moveToNext()) {
						final CallLogEntity _item;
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
						_item = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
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

	// Emits the number of unread live rows whose callType is MISSED or BLOCKED for the user (every
	// user for null), again after each change to calllog.
	@Override
	public Flowable<Integer> countOfUnreadMissedCallsChanges(final String provisioningUser) {
		// The quoted literals are compared with the raw column text, so they only match if the
		// converter stores exactly these strings for those types.
		final String _sql = "\n" +
				"        SELECT COUNT(id)\n" +
				"        FROM calllog\n" +
				"        WHERE unread = 1 AND (callType = 'MISSED' OR callType = 'BLOCKED')\n" +
				"                         AND (? IS NULL OR provisioningUser IS ?)\n" +
				"                         AND deleted = 0";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 2;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// Re-run on each calllog change like callLogChanges; the count is recomputed from scratch
		// every time.
		return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Cursor _cursor = __db.query(_statement);
				try {
					final Integer _result;
					// COUNT returns one row; its column 0 is read as an int, and a NULL in that
					// column is passed on as null.
					if (_cursor.moveToFirst()) {
						final Integer _tmp;
						// isNull is checked first so a NULL column becomes null rather than an int
						// read from NULL.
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

			// Statement kept until the Callable is collected, since the Flowable re-runs it on
			// each change.
			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	// Streams the full unread, live rows of type MISSED for the user (every user for null) rather
	// than a number; unlike countOfUnreadMissedCallsChanges, BLOCKED rows are not included.
	@Override
	public Flowable<List<CallLogEntity>> countUnreadMissedCallsChanges(final String provisioningUser) {
		// Same filter as the count above except that only 'MISSED' is accepted; no ORDER BY is
		// given.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE unread = 1 AND callType = 'MISSED'\n" +
				"                         AND (? IS NULL OR provisioningUser IS ?)\n" +
				"                         AND deleted = 0";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 2;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// Each change to calllog re-runs the query and emits a new list; a caller wanting a count
		// takes the list size.
		return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<List<CallLogEntity>>() {
			@Override
			public List<CallLogEntity> call() throws Exception {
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
					final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
					while(_cursor.moveToNext()) {
						final CallLogEntity _item;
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
						_item = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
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

	// Counts the user's live rows (every user for null). When the count column comes back NULL or
	// the cursor is empty, the Single fails with EmptyResultSetException instead of emitting a
	// value.
	@Override
	public Single<Integer> getCount(final String provisioningUser) {
		// deleted = 0 excludes soft-deleted rows from the count, unlike itemsCountChanges below.
		final String _sql = "\n" +
				"        SELECT COUNT(id)\n" +
				"        FROM calllog\n" +
				"        WHERE (? IS NULL OR provisioningUser IS ?) AND deleted = 0";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 2;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// Deferred; each subscription runs the count again with the arguments bound here.
		return Single.fromCallable(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Cursor _cursor = __db.query(_statement);
				try {
					final Integer _result;
					// COUNT yields one row, so the value is normally read from column 0 of that
					// row.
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
					// A Single cannot emit null, so a missing value is turned into this error,
					// which carries the SQL text to show which query came back empty.
					if (_result == null) {
						throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
					}
					return _result;
				} finally {
					_cursor.close();
				}
			}

			// Released only when the Callable is collected, so the Single can be subscribed again.
			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	// Runs at once on the calling thread and returns up to limit rows of one user whose callType
	// is not MISSED, oldest first. deleted is not filtered, so soft-deleted rows are included, and
	// a null user matches no row.
	@Override
	public List<CallLogEntity> getAllNotMissed(String provisioningUser, int limit) {
		// NOT callType = 'MISSED' is NULL for a NULL callType, so such rows are left out too.
		// ORDER BY date is ascending, so the limit keeps the earliest rows: limit 50 over 200
		// matches returns the 50 oldest. In SQLite a negative LIMIT places no bound on the rows.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE provisioningUser = ?\n" +
				"        AND NOT callType = 'MISSED'\n" +
				"        ORDER BY date\n" +
				"        LIMIT ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 2;
		// limit is bound as a number; 0 gives an empty list.
		_statement.bindLong(_argIndex, limit);
		// The query runs here, before any mapping, so a SQL error surfaces directly from this
		// call.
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
			// The list is presized from the cursor count, which is at most limit when limit is not
			// negative.
			final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final CallLogEntity _item;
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
				_item = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
				_result.add(_item);
			}
			// The list keeps the ascending date order of the query.
			return _result;
		} finally {
			_cursor.close();
			// Cursor and statement are freed before returning, as in the other blocking methods.
			_statement.release();
		}
	}

	// Same as getAllNotMissed but keeps only MISSED rows: up to limit rows of one user, oldest
	// first, soft-deleted rows included, and no rows for a null user.
	@Override
	public List<CallLogEntity> getAllMissed(String provisioningUser, int limit) {
		// callType = 'MISSED' compares raw text, so it depends on the converter storing that exact
		// string for missed calls.
		final String _sql = "\n" +
				"        SELECT * FROM calllog\n" +
				"        WHERE provisioningUser = ?\n" +
				"        AND callType = 'MISSED'\n" +
				"        ORDER BY date\n" +
				"        LIMIT ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		_argIndex = 2;
		// Index 2 is the LIMIT; a negative value removes the bound and 0 returns nothing.
		_statement.bindLong(_argIndex, limit);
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
			final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final CallLogEntity _item;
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
				_item = new CallLogEntity(_tmpId,_tmpNumber,_tmpCallType,_tmpDate,_tmpDurationSeconds,_tmpProvisioningUser,_tmpAccountId,_tmpAccountUsername,_tmpAccountDomain,_tmpRemoteDomain,_tmpRemoteName,_tmpRecordFileName,_tmpForwardedTo,_tmpHostedCollab,_tmpExternalId,_tmpUnread,_tmpUniqueId,_tmpServerId,_tmpSyncRevision,_tmpDeviceName,_tmpDeleted,_tmpVideoCall);
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	// Counts rows of type MISSED or VOICE_MAIL for exactly one user on the calling thread,
	// soft-deleted and read rows included. A null user matches no row and yields 0.
	@Override
	public int getMissedCallCount(String provisioningUser) {
		// The parentheses make the OR apply before AND, so the user test covers both types:
		// without them every VOICE_MAIL row of any user would be counted.
		final String _sql = "\n" +
				"        SELECT COUNT(id) FROM calllog\n" +
				"        WHERE (callType = 'MISSED'\n" +
				"        OR callType = 'VOICE_MAIL')\n" +
				"        AND provisioningUser = ?\n" +
				"    ";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// Runs at once; the count is read while the cursor is open and both are freed in finally.
		final Cursor _cursor = __db.query(_statement);
		try {
			final int _result;
			// COUNT returns a single row, so column 0 of the first row holds the count.
			if (_cursor.moveToFirst()) {
				_result = _cursor.getInt(0);
			} else {
				// An empty cursor is reported as 0 because the method returns a primitive int.
				_result = 0;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	// Streams the same MISSED or VOICE_MAIL count as getMissedCallCount, re-running after each
	// change to calllog; deleted and unread are not filtered here either.
	@Override
	public Flowable<Integer> missedCallCountChanges(final String provisioningUser) {
		// Same SQL as getMissedCallCount; the grouped OR keeps the user test applying to both
		// types.
		final String _sql = "\n" +
				"        SELECT COUNT(id) FROM calllog\n" +
				"        WHERE (callType = 'MISSED'\n" +
				"        OR callType = 'VOICE_MAIL')\n" +
				"        AND provisioningUser = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// Each calllog write triggers a new count, so subscribers see the value change as missed
		// or voicemail rows are added or removed.
		return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Cursor _cursor = __db.query(_statement);
				try {
					final Integer _result;
					// The first row's column 0 carries the count; a NULL there is passed on as
					// null.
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

	// Streams the number of rows of exactly one user, soft-deleted ones included, re-running on
	// every calllog change; a null user matches no row, so the count is 0.
	@Override
	public Flowable<Integer> itemsCountChanges(final String provisioningUser) {
		// No deleted test, so this count can exceed getCount for the same user by the number of
		// soft-deleted rows.
		final String _sql = "SELECT COUNT(id) FROM calllog WHERE provisioningUser = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		if (provisioningUser == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, provisioningUser);
		}
		// Re-run on each change to calllog, including changes to other users' rows, so an equal
		// count can be emitted again.
		return RxRoom.createFlowable(__db, new String[]{"calllog"}, new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Cursor _cursor = __db.query(_statement);
				try {
					final Integer _result;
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

			// Statement released only when the Callable is collected, as the Flowable keeps
			// re-running it.
			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}
}
