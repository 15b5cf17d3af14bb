/*
 * Derives SMS sync identifiers from a conversation's participants buddy key by dropping each
 * address's domain and prefixing "tel".
 */
package com.lanvino.common.controller.im.remotestorage.converters.sms

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

private val smsPrefix = "tel"

/**
 * Returns null when the buddy key yields no remote address; otherwise, account "5551234@host" and
 * remote "5559876@host" give "tel:5551234:5559876".
 */
fun createSyncSmsConversationId(conversation: ImConversationData): String? {
    val localAdr = BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
    return BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants)?.let {
        "$smsPrefix:${localAdr.substringBefore('@')}:${it.substringBefore(
            '@'
        )}"
    }
}

/**
 * Builds the sync account from the conversation's account without its domain.
 */
fun createSmsSyncAccount(conversation: ImConversationData): String {
    val localAdr = BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
    return "$smsPrefix:${localAdr.substringBefore('@')}"
}

fun parseSmsAccountFromConversation(conversation: ImConversationData): String {
    val localAdr = BuddyKeyUtils.getAccountFromNewBuddyKey(conversation.participants)
    // The same domain-less account without the prefix; IMToSmsSyncItemConverter uses it as from or
    // to.
    return localAdr.substringBefore('@')
}
