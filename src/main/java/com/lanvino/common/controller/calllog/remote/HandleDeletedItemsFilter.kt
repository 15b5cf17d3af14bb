/*
 * Predicate that keeps only call log entities whose deleted flag is set; all others are dropped.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

object HandleDeletedItemsFilter: Predicate<CallLogEntity> {
    override fun test(it: CallLogEntity): Boolean {
        return it.deleted
    }
}
