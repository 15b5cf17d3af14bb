package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.Jid

/**
 * The server refused something for a room: which room, what kind of error and its text.
 */
data class ChatRoomErrorEvent(val chatKey: Jid, val type: ChatRoomErrorType, val error: String)
