/*
 * Mapper built with one entity that pairs it, unchanged, with whatever list of call log entities
 * it receives.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

class NewItemPairWithList(private val update: CallLogEntity): Function<List<CallLogEntity>, Pair<CallLogEntity, List<CallLogEntity>>> {
    override fun apply(it: List<CallLogEntity>): Pair<CallLogEntity, List<CallLogEntity>> {
        return Pair(update, it)
    }
}
