/*
 * Opens the per-owner IM SQLite database. getInstance keeps one helper per owner key, with null as
 * the default owner. Before first building a helper it moves any copy of that database out of
 * device-protected storage. onCreate and onUpgrade hand schema work to the metadata, conversations
 * and messages table classes in that order. onUpgrade then runs data migrations chosen by the old
 * version number.
 */
package com.lanvino.common.controller.im.db;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.os.BuildCompat;

import com.lanvino.common.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, where the oldVersion checks
     * decide which data migrations run.
     */
    public static final int DATABASE_VERSION = 5;

    private static final String LOG_TAG = "ImDatabaseHelper";
    /**
     * The owner is substituted for %s, so owner "bob" gives "IM{bob}.db".
     */
    private static final String DATABASE_NAME = "IM{%s}.db";

    private String mOwner = null;

    private static final Object mLock = new Object();
    /**
     * Keyed by owner, including a null key for the default database; all access goes through
     * mLock.
     */
    private static HashMap<String, ImDatabaseHelper> sInstances = new HashMap<>();

    private ImDatabaseHelper(Context context, String owner) {
        super(context, getDbName(owner), null, DATABASE_VERSION);
        mOwner = owner;
    }

    public static ImDatabaseHelper getInstance(Context context) {
        return getInstance(context, null);
    }

    public static ImDatabaseHelper getInstance(Context context, String owner) {
        ImDatabaseHelper instance;
        synchronized (mLock) {
            // The lookup, migration and construction all run under the lock, so two threads cannot
            // create two helpers for the same owner.
            instance = sInstances.get(owner);
            if (instance == null) {
                // The migration runs before construction so the helper opens the database after it
                // has been moved into default storage.
                upgrade(context.getApplicationContext(), owner);
                // The application context is kept so the cached helper does not hold on to an
                // Activity.
                instance = new ImDatabaseHelper(context.getApplicationContext(), owner);
                sInstances.put(owner, instance);
            }
        }
        return instance;
    }

    /**
     * Moves the database out of device protected storage if a copy exists there.
     */
    @TargetApi(24)
    private static void upgrade(Context ctx, String owner) {
        if (BuildCompat.isAtLeastN()) {
            String dbName = getDbName(owner);
            Context de = ctx.getApplicationContext().createDeviceProtectedStorageContext();
            File preNDB = de.getDatabasePath(dbName);

            // The move is attempted only when a file of that name exists in device-protected
            // storage. A failed move is logged and the helper still opens the default path.
            if (preNDB != null && preNDB.exists()) {
                if (!ctx.getApplicationContext().moveDatabaseFrom(de, dbName)) {
                    Log.w(LOG_TAG, "Failed to migrate database: " + dbName);
                }
            }
        }
    }

    public static void destroyInstance() {
        destroyInstance(null);
    }

    /**
     * Only removes the cache entry, so the next getInstance for this owner builds a new helper and
     * reruns the migration check.
     */
    public static void destroyInstance(String owner) {
        synchronized (mLock) {
            ImDatabaseHelper instance = sInstances.get(owner);
            if (instance != null) {
                sInstances.remove(owner);
            }
        }
    }

    private static String getDbName(String owner) {
        // A null or empty owner returns the pattern unchanged, without formatting.
        if (TextUtils.isEmpty(owner)) {
            return DATABASE_NAME;
        }
        return  String.format(DATABASE_NAME, owner);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Conversations are created before messages, matching the order used in onUpgrade.
        ImMetadataTable.onCreate(db);
        ImConversationsTable.onCreate(db);
        ImMessagesTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        // Schema changes from the table classes run first, so the data migrations below see the
        // upgraded columns.
        ImMetadataTable.onUpgrade(db, oldVersion, newVersion);
        ImConversationsTable.onUpgrade(db, oldVersion, newVersion);
        ImMessagesTable.onUpgrade(db, oldVersion, newVersion);

        // The checks are cumulative. From version 2 both migrations run, while from version 4 only
        // the version 5 split runs.
        if (oldVersion < 3) {
            upgradeFromVer2ToVer3(db);
        }

        if (oldVersion < 5) {
            upgradeFromVer4ToVer5(db);
        }
    }

    /**
     * Each statement runs on its own. A failing one is logged and skipped so the statements after
     * it still run.
     */
    static void executeUpdateSqls(SQLiteDatabase db, String[] sqlRequests, String tag, String errorMessage) {
        for (String command : sqlRequests) {
            try {
                db.execSQL(command);
            } catch (Exception e) {
                Log.e(tag, errorMessage + " error while executing " + command
                        + ", exception: " + e.getMessage() + " skipping SQL", e);
            }
        }
    }

    /**
     * Fix accountId used in conversation table.
     * Updates accountId in conversation table. Before changing it was saved as accountId + 1 (starting from 1).
     * New value is just accountId (starting from 0).
     */
    private void upgradeFromVer2ToVer3(SQLiteDatabase db) {
        // delete ImSync table
        String drop = "DROP TABLE IF EXISTS ImSyncTable";
        db.execSQL(drop);

        List<Pair<Long, String>> conversationIdsWithNewAccount = new ArrayList<>();
        String[] projection = new String[] {
                "Id",
                "AccountId"
        };

        // Rows are collected first and updated after the cursor closes, so the table is not
        // modified while it is being read. A read error only logs, and any rows already collected
        // are still updated.
        try (Cursor c = db.query("ImConversations", projection, null, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                long id;
                String accountId;

                do {
                    id = c.getLong(c.getColumnIndex("Id"));
                    accountId = c.getString(c.getColumnIndex("AccountId"));

                    // Only ids in the "acc_" form are shifted down by one; for example, "acc_3"
                    // becomes "acc_2". Other ids are left as they are.
                    if (accountId.startsWith("acc_")) {
                        accountId = "acc_" + (getAccountId(accountId) - 1);
                        conversationIdsWithNewAccount.add(new Pair<>(id, accountId));
                    }

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "error ", e);
        }

        String WHERE = "Id = ?";
        ContentValues data = new ContentValues();

        for (Pair<Long, String> item : conversationIdsWithNewAccount) {
            // The same ContentValues is reused, and its AccountId value is overwritten for each
            // row before the single-row update.
            data.put("AccountId", item.second);
            db.update("ImConversations", data, WHERE, new String[]{ String.valueOf(item.first)});
        }
    }

    /**
     * Splits outgoing MUC messages of the form "sender: text" into RemoteAddress (sender)
     * and Message (text).
     */
    private void upgradeFromVer4ToVer5(SQLiteDatabase db) {
        long start = System.currentTimeMillis();
        boolean isMucConversationFound = false;
        StringBuilder conversationIdsString = new StringBuilder();
        int noOfConv = 0;
        int noOfMsgs = 0;
        String[] projection = new String[] {
                "Id",
        };

        // A conversation counts as a MUC conversation when its MUCRoom column is not null.
        try (Cursor c = db.query("ImConversations", projection, "MUCRoom IS NOT NULL", null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                isMucConversationFound = true;
                noOfConv = c.getCount();
                long id;

                // This builds an SQL list such as "(4, 7, 9)" from the conversation ids, with
                // commas only between entries.
                conversationIdsString.append("(");
                Boolean isAddressMultiple = false;
                do {
                    id = c.getLong(c.getColumnIndex("Id"));

                    if (isAddressMultiple) {
                        conversationIdsString.append(", ");
                    }
                    conversationIdsString.append(id);
                    isAddressMultiple = true;

                } while (c.moveToNext());
                conversationIdsString.append(")");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "error ", e);
        }

        // When there are no MUC conversations, the message query is skipped entirely, which also
        // avoids an empty IN list.
        if(isMucConversationFound) {
            projection = new String[] {
                    "Id",
                    "Message"
            };

            // Only outgoing messages (Incoming = 0) in those conversations are examined.
            StringBuilder where = new StringBuilder();
            where.append("ConversationId")
                    .append(" IN ")
                    .append(conversationIdsString.toString())
                    .append(" AND ")
                    .append("Incoming")
                    .append(" = 0");


            try (Cursor c = db.query("ImMessages", projection, where.toString(), null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    noOfMsgs = c.getCount();
                    long id;
                    String message;

                    do {
                        id = c.getLong(c.getColumnIndex("Id"));
                        message = c.getString(c.getColumnIndex("Message"));

                        // The split is at the first ": ". For example, "alice: a: b" gives
                        // RemoteAddress "alice" and Message "a: b". A message ending in ": " is
                        // left alone so that Message never becomes empty.
                        if (message.contains(": ") && !message.endsWith(": ")) {
                            String newRemoteAddress = message.substring(0, message.indexOf(": "));
                            String newMessage = message.substring(message.indexOf(": ") + 2);

                            ContentValues data = new ContentValues();
                            data.put("Message", newMessage);
                            data.put("RemoteAddress", newRemoteAddress);

                            // Each message row is updated separately by its Id while the cursor is
                            // still open.
                            db.update("ImMessages", data, "Id = ?", new String[]{String.valueOf(id)});

                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "error ", e);
            }
        }
        // Logs how many MUC conversations and outgoing messages were examined and how long the
        // migration took.
        Log.d(LOG_TAG,"upgradeFromVer4ToVer5 - noOfConv:" + noOfConv + " noOfMsgs:" + noOfMsgs + " time:" + (System.currentTimeMillis() - start) + "ms");
    }


    private void closeDB() {
        SQLiteDatabase database = getReadableDatabase();
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    public String getOwner() {
        return mOwner;
    }

    /**
     * @param accountId where account id is starting from 1
     * @return number from given account
     */
    private int getAccountId(String accountId) {
        // Parses the digits after the four-character "acc_" prefix; for example, "acc_12" gives
        // 12. A non-numeric suffix throws NumberFormatException.
        return Integer.parseInt(accountId.substring(4));
    }
}
