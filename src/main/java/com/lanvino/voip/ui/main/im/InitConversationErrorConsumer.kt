/*
 * Logs errors from the chat-room state subscription under the message prepareChatRoomById error.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

class InitConversationErrorConsumer constructor(private val presenter: ConvPresenter) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        Log.e(presenter.TAG, "prepareChatRoomById error", e)
    }
}
