/*
 * Wraps each ChatRoom an RxJava stream emits in a StartNewGroupChatResult.Success holding that
 * same instance, for use as a map function.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom

import io.reactivex.functions.Function

internal object StartNewGroupChatResultMapper : Function<ChatRoom, ChatRoomApiImpl.StartNewGroupChatResult> {
    override fun apply(chatRoom: ChatRoom): ChatRoomApiImpl.StartNewGroupChatResult {
        return ChatRoomApiImpl.StartNewGroupChatResult.Success(chatRoom)
    }
}
