/*
 * Keeps analytics counters in a local SQLite database until they are reported. It uses three
 * tables: a key/value table of general text values, a table of per-account counters keyed by user
 * and nickname, and a table of call records stored as JSON. One process-wide instance comes from
 * getInstance and lives until destroyInstance closes it. Every table method is synchronized on
 * that instance, so a read-modify-write such as incMiscDataValue or incAccountCounter finishes
 * before another caller touches the same row. Call records go in through insertCall, come back
 * oldest first through getUserCalls, and are removed per user with deleteAllUserCalls.
 */
package com.lanvino.common.controller.analytics.generic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where the analytics counters wait for the next report: general values (misc), per-account
 * counters of each provisioning user, and the records of calls.
 */
public class AnalyticsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "analytics.db";
    private static final int DB_VERSION = 1;

    private static final String T_MISC = "misc";
    private static final String T_ACCOUNTS = "accounts";
    private static final String T_CALLS = "calls";

    private static final Gson GSON = new Gson();
    private static AnalyticsDatabaseHelper sInstance;

    @NonNull
    public static synchronized AnalyticsDatabaseHelper getInstance(@NonNull Context context) {
        if (sInstance == null) {
            // Keeps the application Context when one is available, so the lasting singleton holds
            // no reference to an Activity or other short-lived Context.
            sInstance = new AnalyticsDatabaseHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /** Closes the database; the next getInstance opens it again. */
    public static synchronized void destroyInstance() {
        if (sInstance != null) {
            // close releases the open database connection, and nulling the field makes the next
            // getInstance build a fresh helper.
            sInstance.close();
            sInstance = null;
        }
    }

    private AnalyticsDatabaseHelper(@NonNull Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_MISC + " (key TEXT PRIMARY KEY, value TEXT)");
        // The composite primary key lets one user own several nicknames and makes (user, nickname)
        // the row that every counter update and delete targets. The column defaults start each
        // counter at 0.
        db.execSQL("CREATE TABLE " + T_ACCOUNTS + " (user TEXT NOT NULL, nickname TEXT NOT NULL, failedRegs INTEGER DEFAULT 0,"
                + " incomingIMs INTEGER DEFAULT 0, outgoingIMs INTEGER DEFAULT 0, PRIMARY KEY (user, nickname))");
        // AUTOINCREMENT ids grow with each insert, so ordering by id gives insertion order, which
        // getUserCalls relies on.
        db.execSQL("CREATE TABLE " + T_CALLS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT NOT NULL, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- misc

    @Nullable
    public synchronized String getMiscDataValue(@NonNull String key) {
        try (Cursor c = getReadableDatabase().query(T_MISC, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null)) {
            // A stored NULL value and a missing key both give null here.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public synchronized void setMiscDataValue(@NonNull String key, @Nullable String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        // REPLACE on the key's primary key turns the insert into an upsert: setting an existing
        // key overwrites its value.
        getWritableDatabase().insertWithOnConflict(T_MISC, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Adds one to a numeric value; a missing or non-numeric value counts as 0. */
    public synchronized void incMiscDataValue(@NonNull String key) {
        long current;
        try {
            // Long.parseLong throws NumberFormatException on null as well as on non-numeric text,
            // so the one catch covers both cases; a stored "41" becomes "42".
            current = Long.parseLong(getMiscDataValue(key));
        } catch (NumberFormatException e) {
            current = 0;
        }
        setMiscDataValue(key, String.valueOf(current + 1));
    }

    @NonNull
    public synchronized Map<String, String> getAllMiscData() {
        Map<String, String> result = new LinkedHashMap<>();
        try (Cursor c = getReadableDatabase().query(T_MISC, new String[]{"key", "value"}, null, null, null, null, "key")) {
            while (c.moveToNext()) {
                result.put(c.getString(0), c.getString(1));
            }
        }
        return result;
    }

    // ---- accounts

    public synchronized void insertUserAccountIfNotExist(@NonNull String nickname, @NonNull String user) {
        ContentValues cv = new ContentValues();
        cv.put("user", user);
        cv.put("nickname", nickname);
        // IGNORE leaves an existing row and its counters untouched; a new row starts with all
        // three counters at 0.
        getWritableDatabase().insertWithOnConflict(T_ACCOUNTS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void deleteUserAccount(@NonNull String nickname, @NonNull String user) {
        // Removes the row together with its counters; the next increment for the same pair
        // recreates it at 0.
        getWritableDatabase().delete(T_ACCOUNTS, "user = ? AND nickname = ?", new String[]{user, nickname});
    }

    @NonNull
    public synchronized List<String> getAllAccountNicknamesForUser(@NonNull String user) {
        List<String> result = new ArrayList<>();
        // Sorted by nickname so callers see a stable order.
        try (Cursor c = getReadableDatabase().query(T_ACCOUNTS, new String[]{"nickname"}, "user = ?", new String[]{user}, null, null, "nickname")) {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        }
        return result;
    }

    public void incAccountFailedRegs(@NonNull String nickname, @NonNull String user) {
        incAccountCounter("failedRegs", nickname, user);
    }

    public void incAccountIncomingIMs(@NonNull String nickname, @NonNull String user) {
        incAccountCounter("incomingIMs", nickname, user);
    }

    public void incAccountOutgoingIMs(@NonNull String nickname, @NonNull String user) {
        incAccountCounter("outgoingIMs", nickname, user);
    }

    /**
     * Synchronized on the same monitor as insertUserAccountIfNotExist, and the lock is reentrant,
     * so the insert and the update run as one step even though the public inc methods are not
     * synchronized.
     */
    private synchronized void incAccountCounter(@NonNull String column, @NonNull String nickname, @NonNull String user) {
        // The row must exist before the UPDATE, which would otherwise match no row and drop the
        // increment. For example, the first incAccountIncomingIMs for a new pair inserts it at 0
        // and then raises incomingIMs to 1.
        insertUserAccountIfNotExist(nickname, user);
        // column is pasted into the SQL text, so it must be one of the table's counter columns;
        // the three public inc methods pass only failedRegs, incomingIMs or outgoingIMs.
        getWritableDatabase().execSQL("UPDATE " + T_ACCOUNTS + " SET " + column + " = " + column + " + 1 WHERE user = ? AND nickname = ?",
                new Object[]{user, nickname});
    }

    /** Each account row of the user: nickname, failedRegs, incomingIMs, outgoingIMs. */
    @NonNull
    public synchronized List<Map<String, String>> getUserAccounts(@NonNull String user) {
        List<Map<String, String>> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(T_ACCOUNTS, new String[]{"nickname", "failedRegs", "incomingIMs", "outgoingIMs"},
                "user = ?", new String[]{user}, null, null, "nickname")) {
            while (c.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Keys are the queried column names, and the integer counters come back as
                    // text, e.g. {nickname=work, failedRegs=2, incomingIMs=0, outgoingIMs=5}.
                    row.put(c.getColumnName(i), c.getString(i));
                }
                result.add(row);
            }
        }
        return result;
    }

    /** Sets the user's account counters back to 0. */
    public synchronized void resetUserAccData(@NonNull String user) {
        ContentValues cv = new ContentValues();
        cv.put("failedRegs", 0);
        cv.put("incomingIMs", 0);
        cv.put("outgoingIMs", 0);
        // The rows stay, so the user's nicknames are kept while their counters restart.
        getWritableDatabase().update(T_ACCOUNTS, cv, "user = ?", new String[]{user});
    }

    // ---- calls

    public synchronized void insertCall(@NonNull AnalyticsDO call) {
        ContentValues cv = new ContentValues();
        // The user column comes from the record's userName value, and it is what getUserCalls and
        // deleteAllUserCalls match on.
        cv.put("user", call.getValue("userName"));
        // The whole value map is stored as one JSON object, and a LinkedHashMap keeps the set
        // order through Gson and back.
        cv.put("data", GSON.toJson(call.getValues()));
        getWritableDatabase().insert(T_CALLS, null, cv);
    }

    /** The user's oldest calls, at most limit of them. */
    @NonNull
    public synchronized List<AnalyticsDO> getUserCalls(@NonNull String user, int limit) {
        List<AnalyticsDO> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(T_CALLS, new String[]{"data"}, "user = ?", new String[]{user},
                null, null, "id", String.valueOf(limit))) {
            while (c.moveToNext()) {
                // Parsing into a LinkedHashMap restores the keys in stored order, and each value
                // goes back through setValue, so the rebuilt record matches the one inserted.
                Map<String, String> values = GSON.fromJson(c.getString(0), new TypeToken<LinkedHashMap<String, String>>() {}.getType());
                AnalyticsDO call = new AnalyticsDO();
                for (Map.Entry<String, String> e : values.entrySet()) {
                    call.setValue(e.getKey(), e.getValue());
                }
                result.add(call);
            }
        }
        return result;
    }

    public synchronized void deleteAllUserCalls(@NonNull String user) {
        // Deletes every stored call of the user, not only those returned by a limited
        // getUserCalls.
        getWritableDatabase().delete(T_CALLS, "user = ?", new String[]{user});
    }
}
