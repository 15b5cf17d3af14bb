/*
 * Holds one joined room's record, with a default for every field, plus a map from tag name to
 * value in undefinedElements.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid

import java.util.HashMap

data class JoinedRoomData (
    var roomJid: Jid = InvalidJid(),
    var roomCreator: String = "",
    var joinTime: Long = 0L,
    var lastViewed: Long = 0L,
    var lastViewedMsgId: String = "",
    var roomName: String = "",
    var notification: String = "",
    val undefinedElements: HashMap<String /*tagName*/, String /*value*/> = HashMap(),
    var isGroupChat: Boolean = false
) {
    /**
     * Compares only the userAtDomain values of the two Jids.
     */
    fun hasSameChatKey(chatKey: Jid): Boolean {
        return roomJid.userAtDomain == chatKey.userAtDomain
    }
}
