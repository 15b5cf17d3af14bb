/*
 * Predicate passing updates that are neither deleted nor preexisting, the plain sync case.
 */
package com.lanvino.common.controller.calllog.remote

import io.reactivex.functions.Predicate

object HandleSyncItemUpdateFilter: Predicate<CallLogItemUpdate> {
    override fun test(it: CallLogItemUpdate): Boolean {
        return !it.deleted && !it.preexists
    }
}
