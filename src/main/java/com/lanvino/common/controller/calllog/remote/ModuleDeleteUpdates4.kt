/*
 * Extracts the server id list carried by an items-updated event, handing on that property
 * directly.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent

import io.reactivex.functions.Function

internal object ModuleDeleteUpdates4 : Function<ItemsUpdatedEvent, List<Long>> {
    override fun apply(it: ItemsUpdatedEvent): List<Long> {
        return it.serverIds
    }
}
