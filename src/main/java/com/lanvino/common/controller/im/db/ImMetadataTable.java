/*
 * Creates the metadata table, where each row must have a Name but may lack a Value; nothing keeps
 * names unique.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The name/value table of the old IM database.
 */
public class ImMetadataTable {
    public static final String TABLE = "ImMetadata";
    public static final String COLUMN_ID = "Id";
    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_VALUE = "Value";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT NOT NULL, "
                + COLUMN_VALUE + " TEXT)");
    }

    /**
     * Upgrades only rerun onCreate, which leaves an existing table unchanged.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
