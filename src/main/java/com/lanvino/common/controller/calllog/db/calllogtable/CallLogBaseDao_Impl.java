package com.lanvino.common.controller.calllog.db.calllogtable;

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

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class CallLogBaseDao_Impl implements CallLogBaseDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCallLogEntity;

  private final CallTypeConverter __callTypeConverter = new CallTypeConverter();

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCallLogEntity;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllRead;

  public CallLogBaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallLogEntity = new EntityInsertionAdapter<CallLogEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `calllog`(`id`,`number`,`callType`,`date`,`durationSeconds`,`provisioningUser`,`accountId`,`accountUsername`,`accountDomain`,`remoteDomain`,`remoteName`,`recordFileName`,`forwardedTo`,`hostedCollab`,`externalId`,`unread`,`uniqueId`,`serverId`,`syncRevision`,`deviceName`,`deleted`,`videoCall`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNumber());
        }
        final String _tmp = __callTypeConverter.fromCallType(value.getCallType());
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
        final int _tmp_1 = value.getHostedCollab() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        if (value.getExternalId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getExternalId());
        }
        final int _tmp_2 = value.getUnread() ? 1 : 0;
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
        final int _tmp_3 = value.getDeleted() ? 1 : 0;
        stmt.bindLong(21, _tmp_3);
        final int _tmp_4 = value.getVideoCall() ? 1 : 0;
        stmt.bindLong(22, _tmp_4);
      }
    };
    this.__updateAdapterOfCallLogEntity = new EntityDeletionOrUpdateAdapter<CallLogEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `calllog` SET `id` = ?,`number` = ?,`callType` = ?,`date` = ?,`durationSeconds` = ?,`provisioningUser` = ?,`accountId` = ?,`accountUsername` = ?,`accountDomain` = ?,`remoteDomain` = ?,`remoteName` = ?,`recordFileName` = ?,`forwardedTo` = ?,`hostedCollab` = ?,`externalId` = ?,`unread` = ?,`uniqueId` = ?,`serverId` = ?,`syncRevision` = ?,`deviceName` = ?,`deleted` = ?,`videoCall` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CallLogEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNumber());
        }
        final String _tmp = __callTypeConverter.fromCallType(value.getCallType());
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
        final int _tmp_1 = value.getHostedCollab() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        if (value.getExternalId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getExternalId());
        }
        final int _tmp_2 = value.getUnread() ? 1 : 0;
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
        final int _tmp_3 = value.getDeleted() ? 1 : 0;
        stmt.bindLong(21, _tmp_3);
        final int _tmp_4 = value.getVideoCall() ? 1 : 0;
        stmt.bindLong(22, _tmp_4);
        stmt.bindLong(23, value.getId());
      }
    };
    this.__preparedStmtOfMarkAllRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                        + "        UPDATE calllog\n"
                        + "        SET unread = 0\n"
                        + "        WHERE unread = 1 AND (? IS NULL OR provisioningUser IS ?)";
        return _query;
      }
    };
  }

  @Override
  public long put(CallLogEntity callLog) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfCallLogEntity.insertAndReturnId(callLog);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> put(List<CallLogEntity> callLog) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCallLogEntity.insertAndReturnIdsList(callLog);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(CallLogEntity callLog) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfCallLogEntity.handle(callLog);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(List<CallLogEntity> callLog) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfCallLogEntity.handleMultiple(callLog);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markAllRead(String provisioningUser) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllRead.acquire();
    __db.beginTransaction();
    try {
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
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllRead.release(_stmt);
    }
  }

  @Override
  public io.reactivex.Maybe<CallLogEntity> get(long callLogId, String provisioningUser,
                                               int showDeleted) {
    final String _sql = "\n"
                    + "        SELECT * FROM calllog\n"
                    + "        WHERE id IS ? AND (? IS NULL OR provisioningUser IS ?) AND deleted = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, callLogId);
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
    _statement.bindLong(_argIndex, showDeleted);
    return io.reactivex.Maybe.fromCallable(new Callable<CallLogEntity>() {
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
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            final CallType _tmpCallType;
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
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public CallLogEntity getBlocking(long callLogId, String provisioningUser, int showDeleted) {
    final String _sql = "\n"
                    + "        SELECT * FROM calllog\n"
                    + "        WHERE id IS ? AND (? IS NULL OR provisioningUser IS ?) AND deleted = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, callLogId);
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
    _statement.bindLong(_argIndex, showDeleted);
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
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfCallType);
        final CallType _tmpCallType;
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

  @Override
  public CallLogEntity getById(long callLogId) {
    final String _sql = "SELECT * FROM calllog WHERE id IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, callLogId);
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
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfCallType);
        final CallType _tmpCallType;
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

  @Override
  public io.reactivex.Single<List<CallLogEntity>> getAll(String provisioningUser, int showDeleted) {
    final String _sql = "\n"
                    + "        SELECT * FROM calllog\n"
                    + "        WHERE (? IS NULL OR provisioningUser IS ?) AND deleted = ?\n"
                    + "        ORDER BY date DESC";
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
    _statement.bindLong(_argIndex, showDeleted);
    return io.reactivex.Single.fromCallable(new Callable<List<CallLogEntity>>() {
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
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            final CallType _tmpCallType;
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

  @Override
  public io.reactivex.Maybe<CallLogEntity> getLast(CallType callType, String provisioningUser) {
    final String _sql = "\n"
                    + "        SELECT * FROM calllog\n"
                    + "        WHERE (callType IS ? AND provisioningUser IS ?) AND deleted = 0\n"
                    + "        ORDER BY date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final String _tmp;
    _tmp = __callTypeConverter.fromCallType(callType);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    return io.reactivex.Maybe.fromCallable(new Callable<CallLogEntity>() {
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
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCallType);
            final CallType _tmpCallType;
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

  @Override
  public io.reactivex.Single<List<CallLogEntity>> getAllUnread(String provisioningUser) {
    final String _sql = "\n"
                    + "        SELECT * FROM calllog\n"
                    + "        WHERE unread = 1 AND deleted = 0 AND provisioningUser = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    return io.reactivex.Single.fromCallable(new Callable<List<CallLogEntity>>() {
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
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            final CallType _tmpCallType;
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

  @Override
  public io.reactivex.Flowable<List<CallLogEntity>> callLogChanges(final String provisioningUser) {
    final String _sql = "\n"
                    + "        SELECT * FROM calllog\n"
                    + "        WHERE (? IS NULL OR provisioningUser IS ?) AND deleted = 0\n"
                    + "        ORDER BY date DESC";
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
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            final CallType _tmpCallType;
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

  @Override
  public io.reactivex.Single<List<CallLogEntity>> getAllByCallTypes(CallType[] callTypes,
      String provisioningUser) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM calllog");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE callType IN (");
    final int _inputSize = callTypes.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND provisioningUser = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND deleted = 0");
    final String _sql = _stringBuilder.toString();
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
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
    _argIndex = 1 + _inputSize;
    if (provisioningUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, provisioningUser);
    }
    return io.reactivex.Single.fromCallable(new Callable<List<CallLogEntity>>() {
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
            final CallLogEntity _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCallType);
            final CallType _tmpCallType;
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

  @Override
  public Maybe<List<CallLogEntity>> getByServerId(long callServerId, String provisioningUser) {
    final String _sql = "\n"
                    + "        SELECT * FROM calllog\n"
                    + "        WHERE serverId IS ? AND (? IS NULL OR provisioningUser IS ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, callServerId);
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
    return io.reactivex.Maybe.fromCallable(new Callable<List<CallLogEntity>>() {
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
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            final CallType _tmpCallType;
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

  @Override
  public io.reactivex.Flowable<Integer> countOfUnreadMissedCallsChanges(
      final String provisioningUser) {
    final String _sql = "\n"
                    + "        SELECT COUNT(id)\n"
                    + "        FROM calllog\n"
                    + "        WHERE unread = 1 AND (callType = 'MISSED' OR callType = 'BLOCKED')\n"
                    + "                         AND (? IS NULL OR provisioningUser IS ?)\n"
                    + "                         AND deleted = 0";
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public io.reactivex.Flowable<List<CallLogEntity>> countUnreadMissedCallsChanges(
      final String provisioningUser) {
    final String _sql = "\n"
                    + "        SELECT * FROM calllog\n"
                    + "        WHERE unread = 1 AND callType = 'MISSED'\n"
                    + "                         AND (? IS NULL OR provisioningUser IS ?)\n"
                    + "                         AND deleted = 0";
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
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallType);
            final CallType _tmpCallType;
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

  @Override
  public io.reactivex.Single<Integer> getCount(String provisioningUser) {
    final String _sql = "\n"
                    + "        SELECT COUNT(id)\n"
                    + "        FROM calllog\n"
                    + "        WHERE (? IS NULL OR provisioningUser IS ?) AND deleted = 0";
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
    return io.reactivex.Single.fromCallable(new Callable<Integer>() {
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
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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
