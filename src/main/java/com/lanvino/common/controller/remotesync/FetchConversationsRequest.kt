/*
 * A SyncRequest that asks the SDK for conversations bounded by lowest and highest client-created
 * times, paged by count and offset. It returns the Long that the SDK call yields.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync

data class FetchConversationsRequest(
        val lowestClientCreatedTime: Long,
        val highestClientCreatedTime: Long,
        val count: Int,
        val offset: Int
) : SyncRequest {

    override fun send(sync: SipRemoteSync): Long {
        return sync.fetchConversations(lowestClientCreatedTime, highestClientCreatedTime, count, offset)
    }
}
