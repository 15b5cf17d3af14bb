package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.roomdb.entities.ChatType

/**
 * Names a chat across both stores: dbId is the row id, type tells which table it is in (rooms
 * for chat rooms and group chats, the conversations table for the rest).
 */
data class ChatId(val dbId: Long, val type: ChatType) {
    companion object {
        @JvmField
        val invalidChatID = ChatId(-1, ChatType.INVALID)
    }
}
