/*
 * Holds one joined row as a call log plus a single sync request, both read from the same result
 * columns.
 */
package com.lanvino.common.controller.calllog.db.synctable

import androidx.room.Embedded

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

class CallLogSyncReq {
    @Embedded
    lateinit var  callLog: CallLogEntity

    @Embedded
    lateinit var item: SyncEntity
}
