/*
 * Keeps only call log entities flagged as deleted, dropping every entity that is not.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Predicate

internal object ModuleDeleteUpdates1 : Predicate<CallLogEntity> {
    override fun test(it: CallLogEntity) = it.deleted
}
