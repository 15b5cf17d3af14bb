/*
 * RxJava mapper that returns the first call log entry of a list; an empty list makes apply throw
 * NoSuchElementException.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Function

internal object FirstCallLogEntityFunction : Function<List<CallLogEntity>, CallLogEntity> {
    override fun apply(t: List<CallLogEntity>): CallLogEntity {
        return t.first()
    }
}
