/*
 * Opens one Room database file per owner and keeps a single open instance, switching files when a
 * different owner asks for one. get() returns the cached instance while the owner stays the same.
 * Otherwise it closes the old instance before buildDb creates and records a new one, all under the
 * companion's lock. create() adds the four migrations that bring a schema from version 1 up to 5.
 */
package com.lanvino.common.controller.im.storiodb

import android.content.Context
import android.text.TextUtils
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImMetaData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao
import com.lanvino.common.controller.im.storiodb.sync.RecordTypeConverter
import com.lanvino.common.controller.im.storiodb.sync.RequestTypeConverter
import com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log

/**
 * Room checks after migrating that the tables match these entities, so a migration that leaves a
 * different column set or different constraints makes opening fail.
 */
@Database(
    entities = [ImConversationData::class,
        InstantMessageData::class, ImMetaData::class, SyncRequestEntity::class],
    exportSchema = true,
    version = 5
)
@TypeConverters(RequestTypeConverter::class, RecordTypeConverter::class)
abstract class ImDatabase : RoomDatabase() {
    /**
     * A DAO belongs to the instance that returned it, so after get() closes that instance for
     * another owner, the DAO's queries hit a closed database.
     */
    abstract fun getConversationDao(): ImConversationDao
    abstract fun getMessageDao(): InstantMessageDao

    abstract fun getSyncDao(): ImSyncDao

    abstract fun getImMetaDao(): ImMetaDao

    companion object {
        private const val TAG = "ImDatabase"
        private val DB_NAME = "messages{%s}.db"

        /**
         * The cached instance and the owner it was built for are read and written only inside the
         * companion's lock.
         */
        private var instance: ImDatabase? = null

        private var currentOwner = ""

        @Synchronized
        fun get(context: Context, owner: String): ImDatabase {
            // The first call always builds, since no instance exists yet whether or not the owner
            // matches.
            return if (currentOwner == owner) {
                instance ?: buildDb(context, owner)
            } else {
                // Closed first so that the previous owner's database does not stay open next to
                // the new one.
                instance?.close()
                buildDb(context, owner)
            }
        }

        private fun buildDb(context: Context, owner: String): ImDatabase {
            // get() holds this same lock, so the owner check and the build happen together.
            synchronized(this) {
                return create(context, owner).also {
                    instance = it
                    currentOwner = owner
                }
            }
        }

        private fun create(context: Context, owner: String): ImDatabase {
            // No destructive fallback is set, so Room refuses to open a file from an older version
            // that has no migration path. The migrations run one version step at a time, in order.
            return Room.databaseBuilder(context, ImDatabase::class.java, getDbName(owner))
                .openHelperFactory(Factories.getDBFactory().getSQLiteOpenHelperFactory())
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5).build()
        }

        // Without an owner the database is named "messages.db"
        private fun getDbName(username: String): String {
            // For the owner user1 the format fills the braces to give messages{user1}.db, so each
            // owner has its own file.
            return if (TextUtils.isEmpty(username)) {
                DB_NAME.substring(0, DB_NAME.indexOf("{")) + ".db"
            } else String.format(DB_NAME, username)
        }

        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "Start.")

                // IF NOT EXISTS leaves an existing im_meta untouched. A clashing Name replaces the
                // old row, while a clashing Value aborts under the default rule.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS im_meta(
                      _id INTEGER PRIMARY KEY,
                      Name TEXT NOT NULL ON CONFLICT ABORT, 
                      Value TEXT NOT NULL UNIQUE, 
                      CONSTRAINT ImMetaNameConstraint UNIQUE(Name) ON CONFLICT REPLACE)
                      """
                )

                Log.d(TAG, "End.")
            }
        }

        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "Start.")

                // Existing rows get 0 in the new column.
                database.execSQL("ALTER TABLE Messages ADD COLUMN swiped INTEGER DEFAULT 0")

                Log.d(TAG, "End.")
            }
        }

        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "Create new table.")
                // SQLite cannot change the constraints of existing columns, so Messages is rebuilt
                // in four steps: create the new layout, copy the rows, drop the old table, rename
                // the new one.
                database.execSQL("CREATE TABLE new_Messages (\n" +
                        "                        _id INTEGER PRIMARY KEY NOT NULL,\n" +
                        "                        conversationId INTEGER NOT NULL, \n" +
                        "                        status INTEGER NOT NULL, \n" +
                        "                        time INTEGER NOT NULL,\n" +
                        "                        modTime INTEGER NOT NULL, \n" +
                        "                        message TEXT NOT NULL, \n" +
                        "                        externalId TEXT NOT NULL, \n" +
                        "                        deleted INTEGER NOT NULL, \n" +
                        "                        error INTEGER NOT NULL, \n" +
                        "                        serverId INTEGER NOT NULL,\n" +
                        "                        xmppThreadId TEXT,\n" +
                        "                        syncRev INTEGER NOT NULL,\n" +
                        "                        remoteAddress TEXT NOT NULL,\n" +
                        "                        fileTransferState INTEGER NOT NULL,\n" +
                        "                        filePath TEXT, \n" +
                        "                        fileSize INTEGER NOT NULL,\n" +
                        "                        swiped INTEGER NOT NULL" +
                        ")")

                Log.d(TAG, "Move data.")
                // The copy must come before the drop or every message would be lost. A NULL in any
                // column declared NOT NULL above makes this insert fail, which aborts the
                // migration.
                database.execSQL("""
INSERT INTO new_Messages (_id, conversationId, status, time, modTime, message, externalId, deleted, error, serverId, xmppThreadId, 
  syncRev, remoteAddress, fileTransferState, filePath, fileSize, swiped) 
SELECT                    _id, conversationId, status, time, modTime, message, externalId, deleted, error, serverId, xmppThreadId, 
  syncRev, remoteAddress, fileTransferState, filePath, fileSize, swiped FROM Messages""")

                Log.d(TAG, "Drop old table.")
                database.execSQL("DROP TABLE Messages")

                Log.d(TAG, "Rename table.")
                // The rename can only follow the drop, because the name Messages must be free.
                database.execSQL("ALTER TABLE new_Messages RENAME TO Messages")

                Log.d(TAG, "Creating messages index.")
                // Dropping the old table removed its indexes, so the index on conversationId and
                // time is created again on the rebuilt table.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_Messages_conversationId_time " +
                        "ON Messages (conversationId, time)")

                Log.d(TAG, "End.")
            }
        }

        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "Migration 4 -> 5 started")

                // These columns must match what Room expects for SyncRequestEntity, since Room
                // checks the schema after this migration runs.
                database.execSQL("""
                   CREATE TABLE sync_requests (
                    id INTEGER PRIMARY KEY NOT NULL,
                    record_id INTEGER NOT NULL,
                    request_id INTEGER NOT NULL,
                    record_type TEXT NOT NULL,
                    request_type TEXT NOT NULL,
                    try_count INTEGER NOT NULL
                   )
                """)

                Log.d(TAG, "Migration executed successful")
            }

        }
    }
}
