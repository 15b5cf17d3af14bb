package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync

/**
 * Updates a conversation through [SipRemoteSync.updateConversation].
 *
 * [accountSync] - The hosted account sync.
 * [conversationID] - The conversation to perform the update on.
 * [hiClientCreatedTime] - The client created time passed to the update.
 * [areItemsRead] - Whether the items are marked as read.
 * [isDeleted] - Whether the conversation is marked as deleted.
 */
data class UpdateConversationRequest(val accountSync: String,
                                     val conversationID: String,
                                     val hiClientCreatedTime: Long,
                                     val areItemsRead: Boolean,
                                     val isDeleted: Boolean) : SyncRequest
{

    // Returns the value from updateConversation unchanged. Arguments go in constructor order, and
    // swapping areItemsRead with isDeleted would still compile because both are Boolean.
    override fun send(sync: SipRemoteSync): Long {
        return sync.updateConversation(accountSync, conversationID, hiClientCreatedTime, areItemsRead, isDeleted)
    }
}
