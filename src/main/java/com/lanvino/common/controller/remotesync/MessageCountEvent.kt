/*
 * Exposes an SDK message count reply as its request ID plus unread and total counts for messages
 * and for conversations.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

class MessageCountEvent(sdkEvent: Remotesync.RemoteSyncEvents.MessageCountEvent) {

    val requestId = sdkEvent.requestID

    val unreadCount = sdkEvent.unread
    val totalCount = sdkEvent.total

    val unreadConversationCount = sdkEvent.unreadConversations
    val totaConversationCount = sdkEvent.totalConversations
}
