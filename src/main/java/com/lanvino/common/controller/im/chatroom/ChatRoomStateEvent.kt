package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.Jid

/**
 * A room changed its ChatRoomCacheState.
 */
data class ChatRoomStateEvent(val chatKey: Jid, val state: ChatRoomCacheState)
