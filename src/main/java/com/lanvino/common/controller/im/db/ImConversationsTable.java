/*
 * Names the old conversations table and its columns as constants and creates it with plain SQLite
 * SQL.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The conversations table of the old IM database. MUCRoom is set for room conversations.
 */
public class ImConversationsTable {
    public static final String TABLE = "ImConversations";
    public static final String COLUMN_ID = "Id";
    public static final String COLUMN_ACCOUNT_ID = "AccountId";
    public static final String COLUMN_PARTICIPANTS = "Participants";
    public static final String COLUMN_DISPLAY_NAME = "DisplayName";
    public static final String COLUMN_TYPE = "Type";
    public static final String COLUMN_MOD_TIME = "ModTime";
    public static final String COLUMN_MUC_ROOM = "MUCRoom";

    /**
     * Id is AUTOINCREMENT, so ids of deleted rows are not handed out again; Type and ModTime are
     * stored as INTEGER.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ACCOUNT_ID + " TEXT, "
                + COLUMN_PARTICIPANTS + " TEXT, "
                + COLUMN_DISPLAY_NAME + " TEXT, "
                + COLUMN_TYPE + " INTEGER, "
                + COLUMN_MOD_TIME + " INTEGER, "
                + COLUMN_MUC_ROOM + " TEXT)");
    }

    /**
     * Upgrading only reruns onCreate; IF NOT EXISTS leaves an existing table and its rows as they
     * are, so no column is ever added or changed, whatever the versions.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
