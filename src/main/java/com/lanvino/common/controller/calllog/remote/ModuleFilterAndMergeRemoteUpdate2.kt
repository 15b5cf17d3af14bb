/*
 * Keeps only call log entities that are not marked deleted, so deleted entries are dropped.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Predicate

internal object ModuleFilterAndMergeRemoteUpdate2 : Predicate<CallLogEntity> {
    override fun test(it: CallLogEntity) = !it.deleted
}
