/*
 * Handles the outcome of creating a group chat for forwarded messages. An error shows its own
 * message as a long toast, and a timeout shows the timed-out string. A success fires
 * FORWARD_MESSAGES with the new chat room id, plus the text to forward when there is any.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.StartNewGroupChatResult
import com.lanvino.voip.R

import io.reactivex.functions.Consumer

class ForwardMessagesResultConsumer constructor(private val presenter: ConvPresenter, private val tempMessage: String) : Consumer<StartNewGroupChatResult> {

    override fun accept(result: StartNewGroupChatResult) {
        when (result) {

            is StartNewGroupChatResult.Error -> presenter.toaster.toastLongWhenInForeground(result.message)
            is StartNewGroupChatResult.Success -> {
                val bundle = Bundle()
                // Blank text is left out entirely, so the bundle then has no INPUT_TEXT key at
                // all.
                if (tempMessage.isNotBlank()) {
                    bundle.putString("INPUT_TEXT", tempMessage)
                }
                bundle.putLong("CHAT_ROOM", result.chatRoom.id)
                presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, bundle)
            }
            StartNewGroupChatResult.Timeout -> {
                presenter.toaster.toastLongWhenInForeground(presenter.getString(R.string.tOperationHasTimedOut))
            }
        }
    }
}
