/*
 * Turns a sync item into a conversation record, with one function for SMS items and one for XMPP
 * items. Each function rejects an item of the other type. It then builds a buddy key from the
 * account type and the local and remote addresses parsed from the item, and uses that key as both
 * the remote key and the participants.
 */
package com.lanvino.common.controller.im.remotestorage.converters

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.rendator.sdk.pb.Remotesync

fun mapSmsSyncItemToConverData(item: Remotesync.RemoteSyncItem): ImConversationData {
    if (item.itemType != 2) {
        throw IllegalStateException("Wrong convert function!. $item is not sms sync item")
    }
    val buddyKey = BuddyKeyUtils.getNewBuddyKey(
        EAccountType.SmsApi,
        parseLocalAdr(item),
        parseRemoteAdr(item)
    )
    // Contact id is set to -1 and display name is empty; modTime takes clientTimestamp unchanged,
    // with no clock adjustment.
    return ImConversationData.ImConversationDataBuilder()
        .setAccountId(parseLocalAdr(item))
        .setRemoteKey(buddyKey)
        .setContactId(-1)
        .setDeleted(false)
        .setModTime(item.clientTimestamp)
        .setType(ChatType.SMS_API.typeId)
        .setDisplayName("")
        .setParticipants(buddyKey)
        .createImConversationData()
}

fun mapXmppSyncItemToConverData(item: Remotesync.RemoteSyncItem): ImConversationData {
    if (item.itemType != 0) {
        throw IllegalStateException("Wrong convert function!. $item is not sms sync item")
    }
    // Differs from the SMS mapper only in the type check, the account type and the chat type.
    val buddyKey = BuddyKeyUtils.getNewBuddyKey(
        EAccountType.Xmpp,
        parseLocalAdr(item),
        parseRemoteAdr(item)
    )
    return ImConversationData.ImConversationDataBuilder()
        .setAccountId(parseLocalAdr(item))
        .setRemoteKey(buddyKey)
        .setContactId(-1)
        .setDeleted(false)
        .setModTime(item.clientTimestamp)
        .setType(ChatType.XMPP.typeId)
        .setDisplayName("")
        .setParticipants(buddyKey)
        .createImConversationData()
}
