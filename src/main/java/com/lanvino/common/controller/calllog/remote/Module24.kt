/*
 * Keeps only call log item updates that are not marked deleted.
 */
package com.lanvino.common.controller.calllog.remote

import io.reactivex.functions.Predicate

internal object Module24 : Predicate<CallLogItemUpdate> {
    override fun test(it: CallLogItemUpdate) = !it.deleted
}
