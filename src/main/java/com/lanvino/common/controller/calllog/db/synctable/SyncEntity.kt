/*
 * Defines the Room row for one queued sync action on a call log, with a retry counter and the
 * remote request id it was sent under.
 */
package com.lanvino.common.controller.calllog.db.synctable

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

/**
 * Deleting a call log row also removes its sync requests through the CASCADE foreign key.
 */
@Entity(tableName = "remote_sync_requests",
        foreignKeys = [ForeignKey(entity = CallLogEntity::class, parentColumns = ["id"], childColumns = ["call_log_id"], onDelete = ForeignKey.CASCADE)])
/**
 * An id of 0 lets Room generate sync_id, and requestId starts at -1, which the pending deletes in
 * SyncDao match.
 */
data class SyncEntity(@PrimaryKey(autoGenerate = true)
                      @ColumnInfo(name = "sync_id")
                      var id: Long = 0,

                      @ColumnInfo(name = "call_log_id")
                      var callLogId: Long,

                      @ColumnInfo(name = "request_id")
                      var requestId: Long = -1,

                      @ColumnInfo(name = "action")
                      var action: Action,

                      @ColumnInfo(name = "try_count")
                      var tryCount: Int = 0)
