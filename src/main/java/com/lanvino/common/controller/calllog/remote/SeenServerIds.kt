/*
 * Mapper that unwraps an items-updated event into its list of server ids.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent
import io.reactivex.functions.Function

object SeenServerIds: Function<ItemsUpdatedEvent, List<Long>> {
    override fun apply(it: ItemsUpdatedEvent): List<Long> {
        return it.serverIds
    }
}
