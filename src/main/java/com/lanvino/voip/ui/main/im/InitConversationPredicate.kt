package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent

import io.reactivex.functions.Predicate

/**
 * Lets through only the state changes of the chat room that the conversation shows.
 */
class InitConversationPredicate constructor(private val consumer: InitConversationConsumer) : Predicate<ChatRoomStateEvent> {

    override fun test(event: ChatRoomStateEvent): Boolean {
        val chatRoom = consumer.presenter.conversationData.chatRoom ?: return false
        return chatRoom.hasSameChatKey(event.chatKey)
    }
}
