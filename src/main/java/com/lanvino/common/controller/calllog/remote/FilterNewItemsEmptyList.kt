/*
 * RxJava predicate that is true only for an empty list of call log entities.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

object FilterNewItemsEmptyList: Predicate<List<CallLogEntity>> {
    override fun test(it: List<CallLogEntity>): Boolean = it.isEmpty()
}
