/*
 * Holds a fetch bounded by revision numbers rather than created time, forwarded to the given
 * SipRemoteSync by send.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync

data class FetchRangeRevisionRequest(
        val lowestRevision: Long,
        val highestRevision: Long,
        val listItemTypes: List<Int>,
        val conversationID: String,
        val accountSync: String,
        val includeDeleted: Boolean,
        val numberOfMessages: Int,
        val offset: Int,
        val ascending: Boolean) : SyncRequest {

    /**
     * Field order must match fetchRangeRevision's parameters; its Long result is returned.
     */
    override fun send(sync: SipRemoteSync): Long =
        sync.fetchRangeRevision(lowestRevision, highestRevision, listItemTypes, conversationID, accountSync, includeDeleted, numberOfMessages, offset, ascending)
}
