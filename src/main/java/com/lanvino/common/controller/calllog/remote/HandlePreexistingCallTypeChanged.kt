/*
 * Predicate true when an update's state, converted through fromSdkCallType, differs from the call
 * type already stored on the paired entity.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

object HandlePreexistingCallTypeChanged: Predicate<Pair<CallLogItemUpdate, CallLogEntity>> {
    override fun test(pair: Pair<CallLogItemUpdate, CallLogEntity>): Boolean {
        val (update, entity) = pair

        return fromSdkCallType(update.state) != entity.callType
    }
}
