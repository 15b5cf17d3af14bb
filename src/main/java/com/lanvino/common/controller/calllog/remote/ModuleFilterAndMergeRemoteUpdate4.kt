/*
 * Copies sync-side fields from the pair's first entity onto its second and returns that second
 * entity, mutated in place.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

import io.reactivex.functions.Function

internal object ModuleFilterAndMergeRemoteUpdate4 : Function<Pair<CallLogEntity, CallLogEntity>, CallLogEntity> {
    override fun apply(pair: Pair<CallLogEntity, CallLogEntity>): CallLogEntity {
        val (sync_ent, local_ent) = pair
        return local_ent.apply {
            unread = sync_ent.unread
            // Incoming in one entry but missed in the other: the call was answered elsewhere
            if(sync_ent.callType == CallType.INCOMING && callType == CallType.MISSED) {
                // Example: sync INCOMING with 42 seconds and local MISSED gives local
                // COMPLETED_ELSEWHERE with 42 seconds; other combinations keep the local type and
                // duration.
                callType = CallType.COMPLETED_ELSEWHERE
                durationSeconds = sync_ent.durationSeconds
            }
        }
    }
}
