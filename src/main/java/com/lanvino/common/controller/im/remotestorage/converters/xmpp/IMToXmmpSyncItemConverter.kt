/*
 * Turns a stored message of an XMPP conversation into a remote sync item. The account and
 * conversation ids come from the Util helpers, and the from, to, state and source fields depend on
 * whether the message is incoming.
 */
package com.lanvino.common.controller.im.remotestorage.converters.xmpp

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.rendator.sdk.pb.Remotesync

/**
 * Only XMPP conversations are accepted; any other conversation throws IllegalStateException.
 */
fun mapImToXmppSyncItem(im: InstantMessageData, conversation : ImConversationData) = if (conversation.isXmpp) {
    Remotesync.RemoteSyncItem().also {
        it.account = createXmppSyncAccount(conversation)
        it.itemType = 0
        it.uniqueID = createUniqueId(im)
        it.conversationID = createSyncXmppConversationId(conversation)
        // Incoming messages go from the remote address to the local account, and outgoing ones
        // reverse this, with state and source swapped between 0 and 1.
        if (im.isIncoming) {
            it.from = im.remoteAddress
            it.to = parseXmppAccountFromConversation(conversation)
            it.state = 1
            it.source = 0
        } else {
            it.from = parseXmppAccountFromConversation(conversation)
            it.to = im.remoteAddress
            it.state = 0
            it.source = 1
        }
        it.content = im.message
        it.contentType = "text/utf8"
        it.clientID = im.externalId
        it.clientTimestamp = im.time
        it.itemDeleted = im.deleted
        it.itemRead = im.isRead
    }
} else throw IllegalStateException("Wrong converter!. $im is not xmpp chat")

/**
 * The reverse converter splits this id on ':' back into the external id and the thread id.
 */
private fun createUniqueId(im: InstantMessageData): String = im.externalID + ":" + im.xmppThreadId.orEmpty()
