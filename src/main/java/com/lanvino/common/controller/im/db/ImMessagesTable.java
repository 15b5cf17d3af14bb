/*
 * Names the old messages table and its columns and creates it; a message points to its
 * conversation only through the plain ConversationId integer, with no foreign key or index.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The messages table of the old IM database. Incoming is 1 for received messages.
 */
public class ImMessagesTable {
    public static final String TABLE = "ImMessages";
    public static final String COLUMN_ID = "Id";
    public static final String COLUMN_CONVERSATION_ID = "ConversationId";
    public static final String COLUMN_MESSAGE = "Message";
    public static final String COLUMN_REMOTE_ADDRESS = "RemoteAddress";
    public static final String COLUMN_INCOMING = "Incoming";
    public static final String COLUMN_TIME = "Time";
    public static final String COLUMN_READ = "Read";
    public static final String COLUMN_EXTERNAL_ID = "ExternalId";

    /**
     * ExternalId has no UNIQUE constraint here, so the same external id may appear in several
     * rows; Incoming, Time and Read are INTEGER columns.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_CONVERSATION_ID + " INTEGER, "
                + COLUMN_MESSAGE + " TEXT, "
                + COLUMN_REMOTE_ADDRESS + " TEXT, "
                + COLUMN_INCOMING + " INTEGER, "
                + COLUMN_TIME + " INTEGER, "
                + COLUMN_READ + " INTEGER, "
                + COLUMN_EXTERNAL_ID + " TEXT)");
    }

    /**
     * Upgrading just reruns onCreate; with IF NOT EXISTS an existing table keeps its schema and
     * rows.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
