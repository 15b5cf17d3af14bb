/*
 * Schema migrations for ImProviderDb from version 1 up to 6, each a Migration whose migrate runs
 * raw SQL on the open database. Room runs the migrations between the stored version and the
 * declared one in ascending order. Each step therefore assumes the schema the previous one left.
 * Later steps rebuild tables rather than alter them, and the step from 5 to 6 branches on the
 * columns that rooms already has.
 */
@file:JvmName("ImProviderDbKt")

package com.lanvino.common.controller.im.roomdb

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanvino.common.sqlite.getColumns
import com.lanvino.common.util.Log

private const val TAG = "ImProviderDb"

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // A NOT NULL column added to a table that has rows needs a default, so existing messages
        // get chatType -10.
        database.execSQL("ALTER TABLE messages  ADD COLUMN chatType INTEGER default -10 NOT NULL")
    }
}

val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets this step run even when chats is already present; MIGRATION_5_6 drops
        // the table again.
        database.execSQL("CREATE TABLE IF NOT EXISTS `chats` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`type` INTEGER NOT NULL, " +
                "`participants` TEXT NOT NULL, " +
                "`accountID` TEXT NOT NULL, " +
                "`modTime` INTEGER NOT NULL, " +
                "`displayName` TEXT NOT NULL, " +
                "`deleted` INTEGER NOT NULL" +
                ")")
    }
}

val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE messages  ADD COLUMN xmppThreadIdValid TEXT default `` NOT NULL")
    }
}

val MIGRATION_4_5: Migration = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        Log.d(TAG, "Create new table.")

        // SQLite cannot change column definitions in place, so the table is rebuilt: create a copy
        // with the target schema, copy the rows, drop the old table, then rename. The new schema
        // has no xmppThreadIdValid column, so that column's values are not carried over.
        database.execSQL(
                "CREATE TABLE new_Messages (\n" +
                        "                        id INTEGER PRIMARY KEY NOT NULL,\n" +
                        "                        chatId INTEGER NOT NULL, \n" +
                        "                        chatType INTEGER NOT NULL, \n" +
                        "                        status INTEGER NOT NULL,\n" +
                        "                        creationTime INTEGER NOT NULL, \n" +
                        "                        modificationTime INTEGER NOT NULL, \n" +
                        "                        text TEXT NOT NULL, \n" +
                        "                        externalId TEXT NOT NULL, \n" +
                        "                        read INTEGER NOT NULL, \n" +
                        "                        remoteAddress TEXT NOT NULL\n" +
                        "                        )"
        )

        Log.d(TAG, "Move data.")

        // Ids are copied as they are, so message ids and the chatId links stay valid.
        database.execSQL("""
INSERT INTO new_Messages (id, chatId, chatType, status, creationTime, modificationTime, text, externalId, read, remoteAddress) 
SELECT                    id, chatId, chatType, status, creationTime, modificationTime, text, externalId, read, remoteAddress FROM Messages""")

        Log.d(TAG, "Drop old table.")

        database.execSQL("DROP TABLE Messages")

        Log.d(TAG, "Rename table.")

        // The rename has to come after the drop, because SQLite table names are case-insensitive
        // and messages and Messages name the same table.
        database.execSQL("ALTER TABLE new_Messages RENAME TO messages")

        Log.d(TAG, "Creating messages index.")

        // If two copied rows share an externalId, creating this unique index fails and the
        // migration throws.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_messages_externalId ON messages (externalId)")

        Log.d(TAG, "End.")
    }
}

val MIGRATION_5_6: Migration = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        Log.d(TAG, "Start.")

        Log.d(TAG, "Drop chats table.")

        // There is no IF EXISTS here, so this step expects the chats table created by
        // MIGRATION_2_3.
        database.execSQL("DROP TABLE chats")

        // The column names of rooms decide between rebuilding the table and leaving it as is.
        val columns = database.getColumns("rooms")

        if (columns.contains("isPrivateRoom")) {

            Log.d(TAG, "Detected isPrivateRoom column, starting fixup.")

            Log.d(TAG, "Dropping table.")

            // The old rows are dropped, not copied, so every existing room is discarded.
            database.execSQL("DROP TABLE rooms")

            Log.d(TAG, "Creating new rooms table with proper schema.")

            // After migrate returns, Room checks the resulting tables against the ChatRoom and
            // Message entities, so these columns must match them.
            database.execSQL("CREATE TABLE rooms (\n" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                    "type INTEGER NOT NULL, \n" +
                    "chatKey TEXT NOT NULL, \n" +
                    "jid TEXT NOT NULL, \n" +
                    "name TEXT NOT NULL, \n" +
                    "description TEXT NOT NULL, \n" +
                    "owners TEXT NOT NULL, \n" +
                    "members TEXT NOT NULL, \n" +
                    "invited TEXT NOT NULL, \n" +
                    "password TEXT NOT NULL, \n" +
                    "color INTEGER NOT NULL, \n" +
                    "accountId TEXT NOT NULL, \n" +
                    "publicRoom INTEGER NOT NULL, \n" +
                    "modTime INTEGER NOT NULL, \n" +
                    "creationTime INTEGER NOT NULL, \n" +
                    "state TEXT NOT NULL, \n" +
                    "joinTime INTEGER NOT NULL, \n" +
                    "topic TEXT NOT NULL, \n" +
                    "notificationsLevel TEXT NOT NULL, \n" +
                    "isOpen INTEGER NOT NULL, \n" +
                    "isModerated INTEGER NOT NULL, \n" +
                    "isPersistent INTEGER NOT NULL, \n" +
                    "roomCreator TEXT NOT NULL, \n" +
                    "anonymousMode TEXT NOT NULL)")

            Log.d(TAG, "Clearing messages table.")

            // Clearing messages leaves no message pointing at a room that no longer exists.
            database.execSQL("DELETE FROM Messages")
        } else {
            Log.d(TAG, "Column isPrivateRoom not detected.")
        }

        Log.d(TAG, "End.")
    }
}
