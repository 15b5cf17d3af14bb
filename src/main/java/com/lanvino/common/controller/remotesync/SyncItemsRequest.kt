/*
 * Sends a list of SDK items in one syncItems call and returns the Long it gives back.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync

data class SyncItemsRequest(val items: List<Remotesync.RemoteSyncItem>) : SyncRequest {
    override fun send(sync: SipRemoteSync) = sync.syncItems(items)
}
