/*
 * Unwraps a completed fetch-range event into its list of call log entities, returning the event's
 * items property as is, without filtering.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent

import io.reactivex.functions.Function

internal object ModuleFilterNewItems1 : Function<FetchRangeCompleteEvent<CallLogEntity>, List<CallLogEntity>> {
    override fun apply(it: FetchRangeCompleteEvent<CallLogEntity>): List<CallLogEntity> = it.items
}
