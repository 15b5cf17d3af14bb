/*
 * Mutates each sync entity in place and returns the same list instance, so callers see the reset
 * id and higher count on their original objects.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.synctable.SyncEntity

import io.reactivex.functions.Function

internal object Module35 : Function<List<SyncEntity>, List<SyncEntity>> {
    // Clears the pending request and counts another attempt
    override fun apply(sync_req_list: List<SyncEntity>): List<SyncEntity> = sync_req_list.onEach {
        it.requestId = -1
        it.tryCount++
    }
}
