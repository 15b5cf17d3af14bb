/*
 * Holds one push-to-talk call log row in ptt_call_log; the two enum columns are written as
 * constant names by the converter classes.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt defaults to the construction time in epoch milliseconds and drives the DAO's
 * newest-first order; seen starts false and feeds the unseen missed count.
 */
@Entity(tableName = "ptt_call_log")
data class PttCallLogEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0,
    @ColumnInfo(name = "owner")
    var owner: String,
    @ColumnInfo(name = "sessionType")
    var sessionType: PttSessionType,
    @ColumnInfo(name = "callType")
    var callType: PttCallType,
    @ColumnInfo(name = "createdAt")
    var createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "remoteId")
    var remoteId: String = "",
    @ColumnInfo(name = "remoteDisplayName")
    var remoteDisplayName: String = "",
    @ColumnInfo(name = "seen")
    var seen: Boolean = false
)
