/*
 * Builds the XMPP sync identifiers from a conversation's participants key, which BuddyKeyUtils
 * parses into the user account and the buddy address.
 */
package com.lanvino.common.controller.im.remotestorage.converters.xmpp

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/**
 * Gives the ids the shapes xmpp:account and xmpp:account:buddy.
 */
private val xmppPrefix = "xmpp"

fun createSyncXmppConversationId(conversation: ImConversationData): String? {
    val userAccount = BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
    val buddy = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants)
    // The result is null when no buddy address can be parsed, so the sync item's conversation id
    // may be absent.
    return buddy?.let { xmppPrefix + ":" + userAccount + ":" + buddy }
}

fun createXmppSyncAccount(conversation: ImConversationData): String {
    val userAccount = BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
    return xmppPrefix + ":" + userAccount
}

fun parseXmppAccountFromConversation(conversation: ImConversationData): String {
    return BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
}
