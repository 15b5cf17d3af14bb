/*
 * Sends one SDK item through syncItem and returns the Long it gives back.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync

data class SyncItemRequest(val item: Remotesync.RemoteSyncItem) : SyncRequest {
    override fun send(sync: SipRemoteSync) = sync.syncItem(item)
}
