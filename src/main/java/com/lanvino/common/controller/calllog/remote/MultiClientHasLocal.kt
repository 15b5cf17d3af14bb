/*
 * Predicate true when a remote entity has at least one entity in its paired list; the entity
 * itself is ignored.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

object MultiClientHasLocal: Predicate<Pair<CallLogEntity, List<CallLogEntity>>> {
    override fun test(pair: Pair<CallLogEntity, List<CallLogEntity>>): Boolean {
        val (_, local) = pair

        return local.isNotEmpty()
    }
}
