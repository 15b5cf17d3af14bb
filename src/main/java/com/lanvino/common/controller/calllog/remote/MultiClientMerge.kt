/*
 * Merges a remote entity with its local match, returning the remote entity mutated in place and
 * carrying the local id.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import io.reactivex.functions.Function

object MultiClientMerge: Function<Pair<CallLogEntity, CallLogEntity>, CallLogEntity> {
    override fun apply(pair: Pair<CallLogEntity, CallLogEntity>): CallLogEntity {
        val (update, local) = pair

        update.id = local.id
        // Any disagreement in call type is recorded as COMPLETED_ELSEWHERE; equal types stay
        // unchanged.
        if(update.callType != local.callType) {
            update.callType = CallType.COMPLETED_ELSEWHERE
        }

        return update
    }
}
