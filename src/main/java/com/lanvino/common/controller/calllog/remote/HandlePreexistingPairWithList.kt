/*
 * Mapper built around one update that pairs it with each incoming list of call log entities,
 * keeping the update alongside query results.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

class HandlePreexistingPairWithList(private val update: CallLogItemUpdate): Function<List<CallLogEntity>, Pair<CallLogItemUpdate, List<CallLogEntity>>> {
    override fun apply(list: List<CallLogEntity>): Pair<CallLogItemUpdate, List<CallLogEntity>> {
        return Pair(update, list)
    }
}
