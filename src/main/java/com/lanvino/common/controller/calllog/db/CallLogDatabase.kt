/*
 * Defines the Room database that holds the call log, remote sync request and PTT call log tables
 * at schema version 8, and hands out one shared instance per process. get(context) builds it
 * lazily under double-checked locking on the volatile INSTANCE field. destroy closes that instance
 * and clears the field, so the next get builds a new one. Every build registers the seven
 * migrations from 1 to 8, so Room can raise an older file one version at a time, then passes the
 * new call log DAO to CallLogRoomDbMigrationHelper. A second get overload builds a fresh, unshared
 * database with a caller callback for tests.
 */
package com.lanvino.common.controller.calllog.db

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lanvino.common.controller.calllog.db.calllogapi.CallLogApiDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallTypeConverter
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.calllogtable.SoftDelete
import com.lanvino.common.controller.calllog.db.migration.CallLogRoomDbMigrationHelper
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallTypeConverter
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttDao
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionTypeConverter
import com.lanvino.common.controller.calllog.db.synctable.ActionConverter
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log

/**
 * Version 8 must equal the end of the last registered migration. Raising it needs a matching
 * Migration added to both builders below, because with no destructive fallback configured Room
 * throws when it finds no path from the file's version.
 */
@Database(
    entities = [CallLogEntity::class, SyncEntity::class, PttCallLogEntity::class],
    version = 8,
    exportSchema = true
)
/**
 * Registered at database level, so every entity and DAO of this database can use the types these
 * converters map to and from columns.
 */
@TypeConverters(
        CallTypeConverter::class,
        ActionConverter::class,
        PttSessionTypeConverter::class,
        PttCallTypeConverter::class
)
abstract class CallLogDatabase : RoomDatabase() {

    /**
     * Room generates the implementations, and each returned DAO works on this database instance.
     */
    abstract fun callLogDao(): CallLogBaseDao
    abstract fun softDeleteDao(): SoftDelete
    abstract fun hardDeleteDao(): HardDelete
    abstract fun syncDao(): SyncDao
    abstract fun apiDao(): CallLogApiDao
    abstract fun pttCallLogDao(): PttDao

    companion object {

        /**
         * Interpolated into the SQL of several migrations; the 5 to 6 foreign key spells the same
         * name literally.
         */
        private const val CALL_LOG_TABLE_NAME = "calllog"
        private const val SYNC_TABLE_NAME = "remote_sync_requests"
        /**
         * Renames column recordPath to recordFileName by rebuilding the table, because ALTER TABLE
         * RENAME COLUMN exists only from SQLite 3.25, which older Android releases lack.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            // Column definitions of the version 2 table; the INSERT below relies on TABLE_COLUMNS
            // naming exactly these columns.
            private val TABLE_SCHEMA = "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    " number TEXT NOT NULL," +
                    " callType TEXT NOT NULL," +
                    " date INTEGER NOT NULL," +
                    " durationSeconds INTEGER NOT NULL," +
                    " provisioningUser TEXT NOT NULL," +
                    " accountId INTEGER NOT NULL," +
                    " accountUsername TEXT NOT NULL," +
                    " accountDomain TEXT NOT NULL," +
                    " remoteDomain TEXT NOT NULL," +
                    " remoteName TEXT NOT NULL," +
                    " recordFileName TEXT NOT NULL," +
                    " forwardedTo TEXT NOT NULL," +
                    " hostedCollab INTEGER NOT NULL," +
                    " externalId TEXT NOT NULL," +
                    " unread INTEGER NOT NULL"

            private val TABLE_COLUMNS = "id, number, callType, date, durationSeconds," +
                    " provisioningUser, accountId, accountUsername," +
                    " accountDomain, remoteDomain, remoteName," +
                    " recordFileName, forwardedTo, hostedCollab," +
                    " externalId, unread"

            private val TABLE_NAME_TMP = "calllog_tmp"
            private val AFFECTED_COLUMN_NAME_OLD = "recordPath"
            private val AFFECTED_COLUMN_NAME_NEW = "recordFileName"
            // Example: the replace turns "..., recordFileName, forwardedTo, ..." into "...,
            // recordPath, forwardedTo, ...", so the SELECT reads the old column at the same
            // position where the INSERT writes the new one.
            private val TABLE_COLUMNS_OLD = TABLE_COLUMNS.replace(AFFECTED_COLUMN_NAME_NEW, AFFECTED_COLUMN_NAME_OLD)

            override fun migrate(db: SupportSQLiteDatabase) {

                Log.d(TAG, "Migration 1 -> 2 start...")
                try {
                    // WHERE 0 returns no rows, but the cursor still reports the table's column
                    // names, so the schema is read without loading data.
                    val current_tableInfo = db.query("SELECT * FROM $CALL_LOG_TABLE_NAME WHERE 0").use {
                        it.columnNames
                    }
                    // With no recordPath column the table already has the version 2 shape, and the
                    // SELECT of TABLE_COLUMNS_OLD below would fail on the missing column.
                    if (!current_tableInfo.contains(AFFECTED_COLUMN_NAME_OLD)) {
                        Log.d(TAG, "Migration 1 -> 2 current schema already in proper format, nothing to do")
                        return
                    }
                } catch (e: Exception) {
                    // If the probe itself throws, it is only logged, and execution continues to
                    // the rebuild.
                    Log.e(TAG, "Migration 1 -> 2 something went wrong", e)
                }


                // The four statements run as one transaction: if any throws, endTransaction runs
                // without setTransactionSuccessful and rolls back to the original table, and the
                // rethrow stops Room from opening a half-migrated file.
                db.beginTransaction()
                try {
                    // The rename must come first so the new table can take the original name; the
                    // copy then reads from the temporary table before it is dropped.
                    db.execSQL("ALTER TABLE $CALL_LOG_TABLE_NAME RENAME TO $TABLE_NAME_TMP")
                    db.execSQL("CREATE TABLE $CALL_LOG_TABLE_NAME($TABLE_SCHEMA)")
                    db.execSQL("INSERT INTO $CALL_LOG_TABLE_NAME($TABLE_COLUMNS) SELECT $TABLE_COLUMNS_OLD FROM $TABLE_NAME_TMP")
                    db.execSQL("DROP TABLE $TABLE_NAME_TMP")

                    Log.d(TAG, "Migration 1 -> 2 done successfully")
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.e(TAG, "Migration 1 -> 2 something went wrong", e)
                    throw e
                } finally {
                    db.endTransaction()
                }
            }
        }

        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            // SQLite requires a default when ADD COLUMN declares NOT NULL, which lets existing
            // rows receive a value. Errors go to Log.fail instead of being rethrown here.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                try {
                    database.execSQL("ALTER TABLE $CALL_LOG_TABLE_NAME ADD COLUMN uniqueId TEXT NOT NULL DEFAULT ''")
                    database.execSQL("ALTER TABLE $CALL_LOG_TABLE_NAME ADD COLUMN serverId INTEGER NOT NULL DEFAULT ''")
                    database.execSQL("ALTER TABLE $CALL_LOG_TABLE_NAME ADD COLUMN syncRevision INTEGER NOT NULL DEFAULT ''")

                    Log.d(TAG, "Migration 2 -> 3 done successfully")
                    database.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.fail(TAG, "Migration 2 -> 3 something went wrong", e)
                } finally {
                    database.endTransaction()
                }
            }
        }

        /**
         * Public only so tests can run single migrations; lint flags uses outside tests as if it
         * were private.
         */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                try {
                    database.execSQL("ALTER TABLE $CALL_LOG_TABLE_NAME ADD COLUMN deviceName TEXT NOT NULL DEFAULT ''")
                    Log.d(TAG, "Migration 3 -> 4 done successfully")
                    database.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.fail(TAG, "Migration 3 -> 4 something went wrong", e)
                } finally {
                    database.endTransaction()
                }
            }
        }
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            // Existing rows get deleted = 0, so none of them counts as soft-deleted after the
            // upgrade. Unlike 2 to 3 and 3 to 4, no explicit transaction is opened here.
            override fun migrate(db: SupportSQLiteDatabase) {
                Log.d(TAG, "Migration 4 -> 5 start")
                try {
                    db.execSQL("ALTER TABLE $CALL_LOG_TABLE_NAME ADD COLUMN deleted INTEGER NOT NULL DEFAULT '0'")
                    Log.d(TAG, "Migration 4 -> 5 done successfully")
                }catch (e: Exception){
                    Log.fail(TAG, "Migration 4 -> 5 failed.", e)
                }
            }
        }

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            // Room checks the schema after migrating, so this DDL has to match what Room derives
            // for SyncEntity. The ON DELETE CASCADE links each sync request to its calllog row by
            // call_log_id.
            override fun migrate(db: SupportSQLiteDatabase) {
                Log.d(TAG, "Migration 5 -> 6 start")
                try {
                    db.execSQL("CREATE TABLE $SYNC_TABLE_NAME(\n" +
                            "                                sync_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                            "                                call_log_id INTEGER NOT NULL,\n" +
                            "                                request_id INTEGER NOT NULL,\n" +
                            "                                `action` TEXT NOT NULL,\n" +
                            "                                try_count INTEGER NOT NULL,\n" +
                            "                                FOREIGN KEY(`call_log_id`) REFERENCES `calllog`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                            "                                )")
                    Log.d(TAG, "Migration 5 -> 6 done successfully")
                }catch (e: Exception){
                    Log.fail(TAG, "Migration 5 -> 6 failed.", e)
                }
            }
        }

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            // IF NOT EXISTS turns this into a no-op when a ptt_call_log table is already present.
            override fun migrate(db: SupportSQLiteDatabase) {
                Log.d(TAG, "Migration 6 -> 7 start")
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS ptt_call_log(\n" +
                            "                                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                            "                                owner TEXT NOT NULL,\n" +
                            "                                sessionType TEXT NOT NULL,\n" +
                            "                                callType TEXT NOT NULL,\n" +
                            "                                createdAt INTEGER NOT NULL,\n" +
                            "                                remoteId TEXT NOT NULL,\n" +
                            "                                remoteDisplayName TEXT NOT NULL,\n" +
                            "                                seen INTEGER NOT NULL\n" +
                            "                                )")
                    Log.d(TAG, "Migration 6 -> 7 done successfully")
                }catch (e: Exception){
                    Log.fail(TAG, "Migration 6 -> 7 failed.", e)
                }
            }
        }
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            // Existing rows get videoCall = 0.
            override fun migrate(db: SupportSQLiteDatabase) {
                Log.d(TAG, "Migration 7 -> 8 start")
                try {
                    db.execSQL("ALTER TABLE $CALL_LOG_TABLE_NAME ADD COLUMN videoCall INTEGER NOT NULL DEFAULT '0'")
                    Log.d(TAG, "Migration 7 -> 8 done successfully")
                }catch (e: Exception){
                    Log.fail(TAG, "Migration 7 -> 8 failed", e)
                }
            }
        }

        /**
         * Volatile so a thread reading INSTANCE outside the lock sees a fully published reference.
         */
        @Volatile
        private var INSTANCE: CallLogDatabase? = null
        private const val TAG = "CallLogDatabase"
        private const val DATABASE_NAME = "calllog.db"

        /**
         * The first null check skips locking once the database exists. The second check inside the
         * lock keeps two threads that both saw null from building it twice; the lock is the
         * companion object.
         */
        fun get(context: Context): CallLogDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }

        /**
         * Builds a new instance on every call and never stores it in INSTANCE, so each caller owns
         * and closes its own.
         */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        fun get(context: Context, callback: Callback) =
            Room.databaseBuilder(context.applicationContext, CallLogDatabase::class.java, DATABASE_NAME)
                .openHelperFactory(Factories.getDBFactory().getSQLiteOpenHelperFactory())
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                        MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
                .addCallback(callback)
                .allowMainThreadQueries() //just for the testing purpose!
                .build().also {CallLogRoomDbMigrationHelper.tryToMigrateFromOldDatabaseIfNecessary(it.callLogDao())  }

        /**
         * Same chain as the test overload without the callback and main-thread queries; the
         * migration lists of both must stay identical. Room opens the file lazily, so the
         * migrations run on the first access, not at build().
         */
        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context.applicationContext, CallLogDatabase::class.java, DATABASE_NAME)
                .openHelperFactory(Factories.getDBFactory().getSQLiteOpenHelperFactory())
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                        MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
                .build().also {CallLogRoomDbMigrationHelper.tryToMigrateFromOldDatabaseIfNecessary(it.callLogDao())  }

        /**
         * With no instance built, the ?. call closes nothing and the field stays null.
         */
        fun destroy() {
            INSTANCE?.close()
            //If database is explicitly closed, it has to be created again before next usage
            INSTANCE = null
        }
    }
}
