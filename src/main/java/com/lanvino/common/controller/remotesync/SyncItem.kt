/*
 * A snapshot of an SDK sync item's fields, copied at construction and paired with a revision
 * supplied separately; subclasses may override state.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

open class SyncItem(sdkItem: Remotesync.RemoteSyncItem, val revision: Long) {
    val serverId = sdkItem.serverID
    val clientId: String = sdkItem.clientID
    val account: String = sdkItem.account
    val seen = sdkItem.itemRead
    open val state = sdkItem.state
    val timestamp = sdkItem.clientTimestamp
    val from: String = sdkItem.from
    val to: String = sdkItem.to
    val uniqueId: String = sdkItem.uniqueID
    val deleted = sdkItem.itemDeleted
}
