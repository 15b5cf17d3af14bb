/*
 * Handles a failed send by looking up the pending message under the event's message id, giving it
 * status 6 and persisting it.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.rendator.sdk.pb.Xmppmultiuserchat
import java.util.Date

internal class OnSendMessageFailureTask(
    private val handler: ChatRoomApiImplHandler,
    private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageFailureEvent
) : Runnable {
    override fun run() {
        Log.d("ChatRoomApi", "onSendMessageFailure messageId [${evt.message}]")
        handler.chatRoomApi.sentMessages[evt.message]?.let { message ->
            message.externalId = Date().time.toString()
            message.status = 6
            handler.chatRoomApi.chatRepo.updateMessages(listOf(message))
            // The message leaves the pending map only after the update. An unknown id does
            // nothing.
            handler.chatRoomApi.sentMessages.remove(evt.message)
        }
    }
}
