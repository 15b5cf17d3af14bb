/*
 * Narrows a sync queue to the requests whose item action is SYNC_ITEM, building a new list and
 * leaving the input untouched; empty input gives empty output.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.CallLogSyncReq

import io.reactivex.functions.Function

internal object Module46 : Function<List<CallLogSyncReq>, List<CallLogSyncReq>> {
    override fun apply(sync_queue: List<CallLogSyncReq>): List<CallLogSyncReq> =
        sync_queue.filter { it.item.action == Action.SYNC_ITEM }
}
