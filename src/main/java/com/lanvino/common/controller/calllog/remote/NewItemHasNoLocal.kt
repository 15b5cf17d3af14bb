/*
 * Predicate true only when the list paired with an entity is empty; the entity is not examined.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

object NewItemHasNoLocal: Predicate<Pair<CallLogEntity, List<CallLogEntity>>> {
    override fun test(it: Pair<CallLogEntity, List<CallLogEntity>>): Boolean {
        return it.second.isEmpty()
    }
}
