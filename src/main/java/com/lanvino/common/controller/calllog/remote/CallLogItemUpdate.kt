/*
 * Turns a remote sync SDK item update into a call log update that carries the call duration and
 * the primary device hash.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ItemUpdate
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync

class CallLogItemUpdate(sync: SipRemoteSync,
                        sdkItem: Remotesync.RemoteSyncItemUpdate,
                        revision: Long,
                        requestId: Long) : ItemUpdate(sdkItem, revision, requestId) {
    val duration = sdkItem.callDuration
    val deviceHash = sdkItem.primaryDeviceHash
    /**
     * The raw item state is converted through the supplied SipRemoteSync helper, and this is the
     * only use of that object.
     */
    override val state = sync.GetCallHistoryTypeHelper(sdkItem.itemState)
}
