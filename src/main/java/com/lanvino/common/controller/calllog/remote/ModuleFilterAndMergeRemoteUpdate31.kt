/*
 * Passes a list of call log entities only when it holds at least one entity; empty lists are
 * dropped.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Predicate

internal object ModuleFilterAndMergeRemoteUpdate31 : Predicate<List<CallLogEntity>> {
    override fun test(it: List<CallLogEntity>) = !it.isEmpty()
}
