package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent
import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

/**
 * A state change of the shown chat room (joined, left, invited) changes what the screen offers,
 * so the conversation is shown again.
 */
class InitConversationChatRoomConsumer constructor(private val consumer: InitConversationConsumer) : Consumer<ChatRoomStateEvent> {

    override fun accept(event: ChatRoomStateEvent) {
        Log.d(consumer.presenter.TAG, "Chat room state: " + event.state)
        consumer.presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)
    }
}
