/*
 * Runs once the conversation bundle has been parsed. On failure it logs and leaves through
 * cleanAndGoUp. On success an SMS conversation with a non-empty remote address starts a contact
 * lookup, and a chat room subscribes to filtered room-state changes. It then closes search,
 * publishes the conversation and hands the chat data to the data provider. Finally it restores
 * draft text and sends any INPUT_TEXT message and FILES_TO_SEND files in the bundle.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

class InitConversationConsumer constructor(internal val presenter: ConvPresenter, private val bundle: Bundle) : Consumer<Boolean> {

    override fun accept(parsingBundleSuccessfull: Boolean) {
        if (parsingBundleSuccessfull) {
            if (presenter.conversationData.isSmsType) {
                val remoteAddress = presenter.conversationData.remoteAddress
                val remoteAddressLen = remoteAddress.length
                if (remoteAddressLen > 0) {
                    presenter.findContactByNumberAsync(remoteAddress)
                }
            } else if (presenter.conversationData.isChatRoom) {
                presenter.chatApi.chatRoomApi.onChatRoomStateObservable
                        .filter(InitConversationPredicate(this))
                        .subscribe(InitConversationChatRoomConsumer(this),
                                InitConversationErrorConsumer(presenter))
                        .addTo(presenter.disposables)
            }

            Log.d(presenter.TAG, "Init Conversation")

            presenter.firePresenterEvent(ConvPresenter.Events.CLOSE_SEARCH_VIEW)
            presenter.publishActiveConversation()
            // Chat data is set before CONVERSATION_UPDATED is fired, so the event follows the
            // provider update.
            presenter.dataProvider.setChatData(presenter.conversationData.getChatId(), presenter.conversationData)
            presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)

            // A missing key yields an empty string, so prepareInputText never receives null from
            // here.
            val inputText = bundle.getString("KEY_TEXT_FOR_TEXT_EDIT", "")
            presenter.prepareInputText(inputText)

            if (bundle.containsKey("INPUT_TEXT")) {
                val messageToSend = bundle.getString("INPUT_TEXT")
                Log.d(presenter.TAG, "Trying to send message")

                // The key can exist with a null value, so that case is only logged and nothing is
                // sent.
                if (messageToSend == null) {
                    Log.d(presenter.TAG, "Message retrieved from bundle is null. Sending message failed.")
                } else {
                    presenter.sendMessage(messageToSend)
                }
            }

            if (bundle.containsKey("FILES_TO_SEND")) {
                // A present key holding a null array is skipped the same way.
                bundle.getStringArray("FILES_TO_SEND")?.let {
                    presenter.sendFiles(it)
                }
            }
        } else {
            Log.w(presenter.TAG, "Parsing of bundle failed.")
            presenter.cleanAndGoUp()
        }
    }
}
