/*
 * RxJava predicate that passes only non-empty call log lists, so empty results can be dropped from
 * a stream.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Predicate

internal object NonEmptyListPredicate : Predicate<List<CallLogEntity>> {
    override fun test(t: List<CallLogEntity>): Boolean {
        return t.isNotEmpty()
    }
}
