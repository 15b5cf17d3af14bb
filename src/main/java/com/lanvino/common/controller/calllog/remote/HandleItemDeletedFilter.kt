/*
 * Predicate passing only item updates marked deleted, rejecting all others.
 */
package com.lanvino.common.controller.calllog.remote

import io.reactivex.functions.Predicate

object HandleItemDeletedFilter: Predicate<CallLogItemUpdate> {
    override fun test(it: CallLogItemUpdate): Boolean {
        return it.deleted
    }
}
