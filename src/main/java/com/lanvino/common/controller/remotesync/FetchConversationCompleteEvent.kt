/*
 * Copies an SDK fetch-conversations result into plain fields and wraps each item as a
 * ConversationThreadItem.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

class FetchConversationCompleteEvent(sdkEvent: Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent) {

    val requestId = sdkEvent.requestID
    val itemsCount = sdkEvent.itemsCount
    val requestOffset = sdkEvent.requestOffset
    val requestCount = sdkEvent.requestCount
    /**
     * Each item is built with revision 0L, so its SyncItems carry revision 0.
     */
    val items = sdkEvent.itemsList.map { ConversationThreadItem(it, 0L) }
}
