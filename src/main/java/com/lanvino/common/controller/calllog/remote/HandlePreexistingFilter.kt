/*
 * Predicate passing only item updates whose preexists flag is true.
 */
package com.lanvino.common.controller.calllog.remote

import io.reactivex.functions.Predicate

object HandlePreexistingFilter: Predicate<CallLogItemUpdate> {
    override fun test(it: CallLogItemUpdate): Boolean {
        return it.preexists
    }
}
