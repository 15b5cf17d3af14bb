/*
 * Captures an SDK items-updated event's flags and account, item type, conversation and server ID
 * lists as properties when built.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

class ItemsUpdatedEvent(skdEvent: Remotesync.RemoteSyncEvents.ItemsUpdatedEvent) {
    val read = skdEvent.isRead
    val deleted = skdEvent.isDeleted
    val accounts: List<String> = skdEvent.accounts
    val itemTypes: List<Int> = skdEvent.itemTypes
    val conversationIds: List<String> = skdEvent.conversationIDs
    val serverIds: List<Long> = skdEvent.serverIDs
}
