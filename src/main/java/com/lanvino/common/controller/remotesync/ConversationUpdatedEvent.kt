/*
 * Copies an SDK conversation-updated event into plain fields: request ID, revision, conversation
 * ID, highest client-created time and the setItemsRead and setItemsDeleted flags.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

class ConversationUpdatedEvent(sdkEvent: Remotesync.RemoteSyncEvents.ConversationUpdatedEvent) {

    val requestId = sdkEvent.requestID
    val revision = sdkEvent.revision
    val conversationId = sdkEvent.conversationID
    val highestCreatedTime = sdkEvent.highestClientCreatedTime
    val allItemsRead = sdkEvent.setItemsRead
    val allItemsDeleted = sdkEvent.setItemsDeleted
}
