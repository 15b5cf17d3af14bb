/*
 * Packs a message count query so send can issue it through any SipRemoteSync.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync

data class GetMessageCountRequest(
        val accountSyncString: String,
        val list: ArrayList<Int>) : SyncRequest {

    override fun send(sync: SipRemoteSync): Long = sync.getMessageCount(accountSyncString, list)
}
