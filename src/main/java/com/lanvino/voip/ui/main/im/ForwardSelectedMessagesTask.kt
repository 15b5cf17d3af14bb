/*
 * Builds a forward request from the currently selected messages for the chosen buddies, after
 * checking the list with the presenter. It gathers paths of transfers allowed to be forwarded and
 * the selected text, which is cut to 1000 characters with a toast. With several buddies it starts
 * a group chat, and ForwardMessagesResultConsumer fires the event. Otherwise it fires
 * FORWARD_MESSAGES itself, with a conversation type taken from the single buddy's account type.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

class ForwardSelectedMessagesTask constructor(private val presenter: ConvPresenter, private val buddyList: ArrayList<String>) : Runnable {

    override fun run() {
        if (presenter.isBuddyListValid(buddyList).not()) {
            presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
            return
        }

        val fileTransferMessages = presenter.dataProvider.getSelectedFileTransferMessages()
        val transfersCanBeForwarded = fileTransferMessages.filter(MessageListItemData::isTransferValidForForwarding)
        // A transfer with no path becomes an empty string rather than being dropped, so each
        // forwardable transfer keeps one entry.
        val filePaths = transfersCanBeForwarded.map { it.filePath ?: "" }
        var meassage = presenter.dataProvider.getSelectedMessagesAsString().text

        val bundle = Bundle()
        bundle.putStringArrayList("BUDDY_IDS", buddyList)

        if (filePaths.isNotEmpty()) {
            bundle.putStringArray("FILES_TO_SEND", filePaths.toTypedArray())
        }

        // Only text over 1000 characters is cut, for example 1200 characters are passed to
        // SdkStringCutter with the 1000 limit and the user is told by a toast.
        if (meassage.length > 1000) {
            meassage = SdkStringCutter.truncate(meassage, 1000)
            presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tMaxMeassage)
        }

        // XMPP is the default, and only a single Sip or SmsApi buddy changes it. An empty list
        // that passed the validity check keeps XMPP.
        var type = ChatType.XMPP.typeId

        if (buddyList.isNotEmpty()) {
            if (buddyList.size > 1) {
                // Disposing any earlier creation first leaves only one group-chat request live, so
                // a stale result cannot fire a second forward.
                presenter.forwardToGroupChatDisposable?.dispose()
                presenter.forwardToGroupChatDisposable = presenter.chatApi.chatRoomApi
                        .createGroupChat(buddyList.toList())
                        .subscribe(ForwardMessagesResultConsumer(presenter, meassage),
                                ForwardMessagesErrorConsumer(presenter))

                // The bundle built above is abandoned here, because the result consumer builds its
                // own with the chat room id.
                return
            } else {
                val participant = Participant((buddyList[0]))
                val accountType = participant.type

                if ((accountType == EAccountType.Sip)) {
                    type = ChatType.SIP.typeId
                } else if (accountType == EAccountType.SmsApi) {
                    type = ChatType.SMS_API.typeId
                }
            }
        }

        if (meassage.isNotBlank()) {
            bundle.putString("INPUT_TEXT", meassage)
        }

        bundle.putInt("CONVERSATION_TYPE", type)
        presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, bundle)
    }
}
