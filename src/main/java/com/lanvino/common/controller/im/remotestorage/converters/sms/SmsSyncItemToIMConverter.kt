/*
 * Turns an SMS sync item back into a stored message, reading its status and remote address through
 * the shared helpers.
 */
package com.lanvino.common.controller.im.remotestorage.converters.sms

import com.lanvino.common.controller.im.remotestorage.converters.parseRemoteAdr
import com.lanvino.common.controller.im.remotestorage.converters.getImStatus
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.rendator.sdk.pb.Remotesync

fun mapSmsSyncItemToIM(item: Remotesync.RemoteSyncItem, clockDiff: Long): InstantMessageData {
    if (item.itemType != 2) {
        throw IllegalStateException("Wrong convert function!. $item is not sms sync item")
    }
    // Both time and modTime are clientTimestamp minus clockDiff; for example, 10000 with a
    // clockDiff of 300 gives 9700.
    return InstantMessageData.InstantMessageDataBuilder()
        .setMessage(item.content)
        .setStatus(getImStatus(item))
        .setTime(item.clientTimestamp - clockDiff)
        .setModTime(item.clientTimestamp - clockDiff)
        .setDeleted(item.itemDeleted)
        .setExternalId(item.uniqueID)
        .setRemoteAddress(parseRemoteAdr(item))
        .setServerId(item.serverID)
        .createInstantMessageData()
}
