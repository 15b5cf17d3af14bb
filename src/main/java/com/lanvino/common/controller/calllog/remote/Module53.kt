/*
 * Lets a sync queue list through only when it is non-empty; an empty list is dropped.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.synctable.CallLogSyncReq

import io.reactivex.functions.Predicate

internal object Module53 : Predicate<List<CallLogSyncReq>> {
    override fun test(sync_queue: List<CallLogSyncReq>) = !sync_queue.isEmpty()
}
