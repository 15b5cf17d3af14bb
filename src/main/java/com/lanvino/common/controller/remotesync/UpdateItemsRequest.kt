/*
 * Holds the arguments of one remote item update and passes them unchanged to the sync object when
 * sent.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync

data class UpdateItemsRequest(
        val account: List<String>,
        val itemType: List<Int>,
        val conversationIDs: List<String>,
        val serverIds: List<Long>,
        val read: Boolean,
        val deleted: Boolean) : SyncRequest {

    /**
     * Fields are passed in their declaration order.
     */
    override fun send(sync: SipRemoteSync) = sync.updateItems(
            account, itemType, conversationIDs, serverIds, read, deleted)
}
