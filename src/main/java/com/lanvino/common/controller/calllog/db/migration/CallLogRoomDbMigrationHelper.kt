package com.lanvino.common.controller.calllog.db.migration

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * Moves the call history of the database the app kept before Room (file [OLD_DATABASE_NAME], table
 * calllog in the version 1 shape, with recordPath) into the Room database, then deletes the old
 * file. Runs each time the Room database is built; with no old file it does nothing.
 */
object CallLogRoomDbMigrationHelper {
    private const val TAG = "CallLogRoomDbMigrationHelper"
    const val OLD_DATABASE_NAME = "calllog_legacy.db"
    private const val OLD_TABLE_NAME = "calllog"

    fun tryToMigrateFromOldDatabaseIfNecessary(dao: CallLogBaseDao) {
        val context: Context = try {
            BriaGraph.application
        } catch (e: UninitializedPropertyAccessException) {
            // No application yet (a database built on its own): there is nothing to look for.
            return
        }
        val oldFile = context.getDatabasePath(OLD_DATABASE_NAME)
        if (!oldFile.exists())
            return

        Log.d(TAG, "Migrating call logs from the old database")
        try {
            val entities = SQLiteDatabase.openDatabase(oldFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT * FROM $OLD_TABLE_NAME", null).use { cursor -> readAll(cursor) }
            }
            if (entities.isNotEmpty())
                dao.put(entities)
            Log.d(TAG, "Migrated ${entities.size} call logs")
        } catch (e: Exception) {
            Log.e(TAG, "Migration from the old database failed", e)
        }
        // Deleted after a failure too, so that an unreadable file is not retried on every start.
        context.deleteDatabase(OLD_DATABASE_NAME)
    }

    private fun readAll(cursor: Cursor): List<CallLogEntity> {
        val list = ArrayList<CallLogEntity>(cursor.count)
        while (cursor.moveToNext()) {
            val type = cursor.string("callType")
            list += CallLogEntity(
                number = cursor.string("number"),
                callType = CallType.values().firstOrNull { it.name == type } ?: CallType.INCOMING,
                date = cursor.long("date"),
                durationSeconds = cursor.long("durationSeconds").toInt(),
                provisioningUser = cursor.string("provisioningUser"),
                accountId = cursor.long("accountId", -1).toInt(),
                accountUsername = cursor.string("accountUsername"),
                accountDomain = cursor.string("accountDomain"),
                remoteDomain = cursor.string("remoteDomain"),
                remoteName = cursor.string("remoteName"),
                recordFileName = cursor.string("recordPath"),
                forwardedTo = cursor.string("forwardedTo"),
                hostedCollab = cursor.long("hostedCollab") != 0L,
                externalId = cursor.string("externalId"),
                unread = cursor.long("unread") != 0L
            )
        }
        return list
    }

    private fun Cursor.string(column: String): String {
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) "" else getString(index)
    }

    private fun Cursor.long(column: String, default: Long = 0): Long {
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) default else getLong(index)
    }
}
