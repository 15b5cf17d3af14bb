/*
 * Keeps only items-updated events whose deleted flag is set; all other events are dropped.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent

import io.reactivex.functions.Predicate

internal object ModuleDeleteUpdates3 : Predicate<ItemsUpdatedEvent> {
    override fun test(it: ItemsUpdatedEvent) = it.deleted
}
