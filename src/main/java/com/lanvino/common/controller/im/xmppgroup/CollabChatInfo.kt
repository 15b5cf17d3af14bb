package com.lanvino.common.controller.im.xmppgroup

import com.lanvino.common.controller.im.v2.Jid
import com.rendator.sdk.XmppAccount

/**
 * A conference chat waiting for its account's room service: the room, the credentials the
 * conference gave and the account to join it with.
 */
data class CollabChatInfo(
        val chatRoomJid: Jid,
        val username: String,
        val password: String,
        val account: XmppAccount)
