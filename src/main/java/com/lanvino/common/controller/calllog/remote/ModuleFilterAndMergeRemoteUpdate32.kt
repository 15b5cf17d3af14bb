/*
 * Passes a list only when its first entity is not deleted, ignoring the rest; an empty list makes
 * first() throw NoSuchElementException.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Predicate

internal object ModuleFilterAndMergeRemoteUpdate32 : Predicate<List<CallLogEntity>> {
    override fun test(it: List<CallLogEntity>) = !it.first().deleted
}
