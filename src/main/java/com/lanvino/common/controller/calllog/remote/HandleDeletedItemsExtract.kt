/*
 * Unwraps a fetch-range-complete event into its list of call log entities, so downstream operators
 * can work on the items alone.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import io.reactivex.functions.Function

object HandleDeletedItemsExtract: Function<FetchRangeCompleteEvent<CallLogEntity>, List<CallLogEntity>> {
    override fun apply(it: FetchRangeCompleteEvent<CallLogEntity>): List<CallLogEntity> = it.items
}
