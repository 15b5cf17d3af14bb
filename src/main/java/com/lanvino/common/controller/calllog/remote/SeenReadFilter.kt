/*
 * Predicate keeping only items-updated events whose read flag is set.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent
import io.reactivex.functions.Predicate

object SeenReadFilter: Predicate<ItemsUpdatedEvent> {
    override fun test(it: ItemsUpdatedEvent): Boolean {
        return it.read
    }
}
