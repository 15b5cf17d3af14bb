package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync

/**
 * Updates the state of an item through [SipRemoteSync.updateItem].
 *
 * [serverId] - The server ID of the item being updated.
 *
 * [isRead] - Whether to mark the item as read or not read.
 *
 * [isDeleted] - Whether to mark the item as deleted or not deleted.
 *
 * [state] - The updated state value.
 *
 * [clientId] - Optional. The client created item ID.
 *
 * [callDuration] - Optional. Not sent with the update.
 */
data class UpdateItemRequest(val serverId: Long,
                             val isRead: Boolean,
                             val isDeleted: Boolean,
                             val state: Int,
                             val clientId : String = "",
                             val callDuration : Int = 0) : SyncRequest
{

    // callDuration is never sent. clientId goes second, ahead of the flags, unlike the constructor
    // order. When no clientId is given, the empty default is passed as is.
    override fun send(sync: SipRemoteSync): Long {
        return sync.updateItem(serverId, clientId, isRead, isDeleted, state)
    }
}
