/*
 * Copies one SDK conversation thread into plain fields and wraps the latest chat info and latest
 * message in SyncItem with the given revision.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

class ConversationThreadItem(sdkItem: Remotesync.RemoteSyncConversationThreadItem, revision: Long) {

    val latestChatInfo = SyncItem(sdkItem.latestChatInfo, revision)
    val latestMessage = SyncItem(sdkItem.latestMessage, revision)
    val unreadMessagesCount = sdkItem.unreadMessages
    val totalMessages = sdkItem.totalMessages
    /**
     * Both SyncItems above are built whether or not these flags are set.
     */
    val hasLatestMessage = sdkItem.hasLatestMessage
    val hasLatestChatInfo = sdkItem.hasLatestChatInfo
}
