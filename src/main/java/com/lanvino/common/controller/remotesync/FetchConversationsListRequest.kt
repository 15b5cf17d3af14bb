/*
 * A SyncRequest that asks the SDK for the conversations named in a list of strings and returns the
 * Long that the SDK call yields.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync

data class FetchConversationsListRequest(
        val list: List<String>
) : SyncRequest {

    override fun send(sync: SipRemoteSync): Long {
        return sync.fetchConversations(list)
    }
}
