/*
 * Reads the accounts, item types, server IDs, conversation IDs, read and deleted flags and request
 * ID from an SDK update-items-complete event once, at construction, into read-only properties.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

/**
 * Holds the data of a [Remotesync.RemoteSyncEvents.UpdateItemsCompleteEvent].
 */
class UpdateItemsCompeteEvent (sdkEvent: Remotesync.RemoteSyncEvents.UpdateItemsCompleteEvent) {
    val accounts: List<String> = sdkEvent.accounts
    val itemTypes: List<Int> = sdkEvent.itemTypes
    val serverIds: List<Long> = sdkEvent.serverIDs
    val conversationIds: List<String> = sdkEvent.conversationIDs
    val read = sdkEvent.isRead
    val delete = sdkEvent.isDeleted
    val requestId = sdkEvent.requestID
}
