/*
 * Room result shape that pairs one call log row with every sync request row that references it.
 */
package com.lanvino.common.controller.calllog.db.synctable

import androidx.room.Embedded
import androidx.room.Relation

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

class CallLogAllSyncReq {
    @Embedded
    lateinit var  callLog: CallLogEntity

    /**
     * Room fills this list by matching each request's call_log_id to the parent id column.
     */
    @Relation(entity = SyncEntity::class, parentColumn = "id", entityColumn = "call_log_id")
    lateinit var items: List<SyncEntity>
}
