/*
 * Rebuilds a stored message from a remote sync item of type 0, reversing mapImToXmppSyncItem. The
 * unique id is split back into the external id and the XMPP thread id. The local time is the
 * client timestamp shifted by the clock difference.
 */
package com.lanvino.common.controller.im.remotestorage.converters.xmpp

import com.lanvino.common.controller.im.remotestorage.converters.getImStatus
import com.lanvino.common.controller.im.remotestorage.converters.parseRemoteAdr
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.rendator.sdk.pb.Remotesync

fun mapXmppSyncItemToIM(item : Remotesync.RemoteSyncItem, clockDiff : Long) : InstantMessageData = if (item.itemType == 0) {
    InstantMessageData.InstantMessageDataBuilder()
            .setMessage(item.content)
            .setStatus(getImStatus(item))
            .setTime(item.clientTimestamp - clockDiff)
            .setModTime(item.clientTimestamp)
            .setDeleted(item.itemDeleted)
            .setExternalId(getUniqueId(item))
            .setRemoteAddress(parseRemoteAdr(item))
            .setServerId(item.serverID)
            .setXmppThreadId(getThreadId(item))
            .createInstantMessageData()
} else {
    throw IllegalStateException("Wrong convert function!. $item is not im sync item")
}

// Both ids may contain ':' themselves; an even split of at least four parts puts half on each side
private fun getUniqueId(item : Remotesync.RemoteSyncItem) : String {
    val uniqueId = item.uniqueID
    verifyAsUID(uniqueId)

    val parts = uniqueId.split(':')
    // For a:b:c:d the external id is a:b, and a three-part id x:y:z falls back to x.
    val externalId = if(parts.size >= 4 && parts.size % 2  == 0) {
        parts.subList(0, parts.size / 2).reduce {acc, next -> "$acc:$next" }
    } else {
        uniqueId.substringBefore(':')
    }

    return externalId
}

private fun getThreadId(item : Remotesync.RemoteSyncItem) : String {
    val uniqueId = item.uniqueID
    verifyAsUID(uniqueId)

    val parts = uniqueId.split(':')
    val externalId = if(parts.size >= 4 && parts.size % 2 == 0) {
        // The thread id is the second half, so a:b:c:d gives c:d, while x:y:z falls back to y:z.
        parts.subList(parts.size / 2, parts.size).reduce { acc, next -> "$acc:$next" }
    } else {
        uniqueId.substringAfter(':')
    }

    return externalId
}

/**
 * Ids without ':' are rejected before splitting, so both fallbacks find a separator.
 */
private fun verifyAsUID(uid : String) {
    if (!uid.contains(':')) {
        throw kotlin.IllegalArgumentException("UID should contain :")
    }
}
