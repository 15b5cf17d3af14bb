/*
 * Narrows an update paired with its local matches to the update paired with only the first match.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

object HandlePreexistingFirstLocal: Function<Pair<CallLogItemUpdate, List<CallLogEntity>>, Pair<CallLogItemUpdate, CallLogEntity>> {
    override fun apply(pair: Pair<CallLogItemUpdate, List<CallLogEntity>>): Pair<CallLogItemUpdate, CallLogEntity> {
        val (update, list) = pair

        // Requires a non-empty list, since first() throws NoSuchElementException otherwise.
        return Pair(update, list.first())
    }
}
