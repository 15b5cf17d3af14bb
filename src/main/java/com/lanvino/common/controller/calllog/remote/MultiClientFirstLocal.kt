/*
 * Reduces a remote entity paired with local matches to a pair holding only the first match;
 * first() throws if the list is empty.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

object MultiClientFirstLocal: Function<Pair<CallLogEntity, List<CallLogEntity>>, Pair<CallLogEntity, CallLogEntity>> {

    override fun apply(it: Pair<CallLogEntity, List<CallLogEntity>>): Pair<CallLogEntity, CallLogEntity> {
        return Pair(it.first, it.second.first())
    }
}
