/*
 * Snapshots an SDK item update into plain properties at construction, plus the caller-supplied
 * revision.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

open class ItemUpdate(sdkItem: Remotesync.RemoteSyncItemUpdate, val revision: Long, requestId: Long) {
    val serverId: Long = sdkItem.serverID
    val clientId: Long = sdkItem.clientID.toLong()
    val seen: Boolean = sdkItem.itemRead
    val deleted: Boolean = sdkItem.itemDeleted
    /**
     * Open, so a subclass may override state instead of taking itemState.
     */
    open val state: Int = sdkItem.itemState
    val preexists: Boolean = sdkItem.preexists
    val clientCreatedTime: Long = sdkItem.clientCreatedTime
    val statusCode : Int = sdkItem.statusCode
}
