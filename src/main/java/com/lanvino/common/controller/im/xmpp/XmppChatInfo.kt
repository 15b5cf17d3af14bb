package com.lanvino.common.controller.im.xmpp

import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppChat

/**
 * One open 1:1 XMPP chat of XmppChatCache: the SDK chat, the buddy it talks to, the SDK account
 * and the user@domain of the app account, and the conversation it is stored in once that is known.
 */
class XmppChatInfo(
        var xmppChat: XmppChat?,
        val buddy: String,
        val xmppAccount: XmppAccount,
        val accountId: String) {

    var conversationId: Long = INVALID_CONVERSATION_ID

    /** Set once a conversation row has been requested for this chat, so it is created only once. */
    var isDbSavingInitiated: Boolean = false
        private set

    fun dbSavinginitiated() {
        isDbSavingInitiated = true
    }

    companion object {
        const val INVALID_CONVERSATION_ID = -1L
    }
}
