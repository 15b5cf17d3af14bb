/*
 * Predicate true when the entity list paired with an update is non-empty; the update itself is not
 * inspected.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

object HandlePreexistingHasLocal: Predicate<Pair<CallLogItemUpdate, List<CallLogEntity>>> {

    override fun test(pair: Pair<CallLogItemUpdate, List<CallLogEntity>>): Boolean {
        val (update, list) = pair

        return list.isNotEmpty()
    }
}
