/*
 * Builds an SMS sync item from a stored message and its conversation. The account and conversation
 * id come from the conversation's participants through the sms Util helpers, and the message
 * direction decides which side fills from and to.
 */
package com.lanvino.common.controller.im.remotestorage.converters.sms

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.rendator.sdk.pb.Remotesync

fun mapIMToSmsSyncItem(im: InstantMessageData, conversation: ImConversationData): Remotesync.RemoteSyncItem {
    if (!conversation.isSMSApiType()) {
        throw IllegalStateException("Wrong converter!. $im is not sms api chat")
    }
    val item = Remotesync.RemoteSyncItem()
    item.account = createSmsSyncAccount(conversation)
    item.itemType = 2
    // Both uniqueID and clientID take the message's externalId.
    item.uniqueID = im.externalId
    item.conversationID = createSyncSmsConversationId(conversation)

    val smsAccount = parseSmsAccountFromConversation(conversation)
    // Strips the domain, so "5551234@host" gives "5551234"; an address without '@' stays whole.
    val remoteSmsNumber = im.remoteAddress.substringBefore('@')

    if (im.isIncoming) {
        item.from = remoteSmsNumber
        item.to = smsAccount
        item.state = 1
        item.source = 0
    } else {
        item.from = smsAccount
        item.to = remoteSmsNumber
        item.state = 0
        item.source = 1
    }

    item.content = im.message
    item.contentType = "text/utf8"
    item.clientID = im.externalId
    item.clientTimestamp = im.time
    item.itemDeleted = im.deleted
    item.itemRead = im.isRead()

    return item
}
