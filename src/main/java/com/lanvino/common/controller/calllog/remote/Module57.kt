/*
 * Narrows a sync queue to requests whose item action is MARK_AS_SEEN, returning a new list; the
 * input is not changed and the result may be empty.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.CallLogSyncReq

import io.reactivex.functions.Function

internal object Module57 : Function<List<CallLogSyncReq>, List<CallLogSyncReq>> {
    override fun apply(clauses: List<CallLogSyncReq>): List<CallLogSyncReq> {
        return clauses.filter { it.item.action == Action.MARK_AS_SEEN }
    }
}
