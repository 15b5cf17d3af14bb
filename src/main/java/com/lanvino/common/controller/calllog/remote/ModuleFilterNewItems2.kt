/*
 * Keeps only call log entities not marked deleted; deleted ones are filtered out.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Predicate

internal object ModuleFilterNewItems2 : Predicate<CallLogEntity> {
    override fun test(it: CallLogEntity) = !it.deleted
}
