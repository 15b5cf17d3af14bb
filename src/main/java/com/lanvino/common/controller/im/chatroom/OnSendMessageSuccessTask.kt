/*
 * Handles a confirmed send: the pending message under the event's message id takes the server's id
 * as its external id and status 2. It is then persisted and leaves the pending map.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class OnSendMessageSuccessTask(
    private val handler: ChatRoomApiImplHandler,
    private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageSuccessEvent
) : Runnable {
    override fun run() {
        Log.d("ChatRoomApi", "onSendMessageSuccess id [${evt.message}] externalId [${evt.messageId}]")
        handler.chatRoomApi.sentMessages[evt.message]?.let { message ->
            message.externalId = evt.messageId
            message.status = 2
            // The external id is added to alreadySavedMessages before the repository update runs.
            handler.chatRoomApi.alreadySavedMessages.add(message.externalId)
            handler.chatRoomApi.chatRepo.updateMessages(listOf(message))
            handler.chatRoomApi.sentMessages.remove(evt.message)
        }
    }
}
