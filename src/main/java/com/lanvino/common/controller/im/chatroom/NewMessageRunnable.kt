/*
 * Stores an incoming room message for the room mapped to the SDK chat. Nothing happens without a
 * cache chat key. A message whose external id is already stored only gets its modification time
 * refreshed, and only once. Group chat messages are dropped while group chat is disabled. The read
 * state comes from the account's joined-room sync, and the message is stored as outgoing when the
 * nickname matches the own user.
 */
package com.lanvino.common.controller.im.chatroom

import android.text.TextUtils
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class NewMessageRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent,
    private val chat: XmppMultiUserChat,
) : Runnable {

    override fun run() {
        // The seconds timestamp is turned into milliseconds before adding the millisecond part,
        // e.g. timestamp 12 and millisecond 345 give 12345.
        val now = msg.timestamp * 1000 + msg.millisecond
        val chatKey = handler.chatRoomApi.cache.getChatKeyByChat(chat)

        if (chatKey != null) {
            val username = chat.api.account.settings.username
            val domain = chat.api.account.settings.domain
            // A bare nickname gets the account domain appended, e.g. "bob" with domain "d" becomes
            // "bob@d", which is also what the own-user check compares.
            val remoteAddress = if (msg.nickname.contains("@")) msg.nickname else msg.nickname + "@" + domain
            Log.d("ChatRoomApi", "onMultiUserChatNewMessage: chatKey: $chatKey remoteAddress: $remoteAddress")

            // The message id is looked up first so the same message is never stored twice. Its id
            // is removed from alreadySavedMessages after the first update, so later copies change
            // nothing.
            val message = handler.chatRoomApi.chatRepo.getMessageByExternalId(msg.messageId)
            if (message != null) {
                if (handler.chatRoomApi.alreadySavedMessages.contains(msg.messageId)) {
                    message.modificationTime = now
                    handler.chatRoomApi.chatRepo.updateMessages(listOf(message))
                    handler.chatRoomApi.alreadySavedMessages.remove(msg.messageId)
                }
                return
            }

            val chatRoom = handler.chatRoomApi.chatRepo.getChatRoomByJid(chatKey) ?: return

            // The room's stored type is compared against the PCR_GROUPCHAT id, so only those rooms
            // depend on the group chat setting.
            if (chatRoom.type == ChatType.PCR_GROUPCHAT.typeId && !handler.chatRoomApi.groupChat.isEnabled) {
                Log.w("ChatRoomApi", "Incoming group chat message, but group chat not enabled.")
                return
            }

            val plainText = msg.plain
            // Only the first character of the text is logged.
            Log.d("ChatRoomApi", "onMultiUserChatNewMessage: Plain text -> '${plainText.take(1)}*' adding message...")

            val isCollab = handler.chatRoomApi.cache.isCollab(chatKey)

            var alreadyRead = false
            val joinedRoomSyncApi = handler.chatRoomApi.joinedRoomSyncApis[chat.api.account] as JoinedRoomSyncApiImpl?
            if (joinedRoomSyncApi != null) {
                // If this message is the last viewed one, all messages in the room up to its time
                // are marked read and it counts as read. Otherwise the sync API decides by time;
                // without a sync API it stays unread.
                val idOfLastViewedMessage = joinedRoomSyncApi.getMessageIdOfLastViewedMessage(chatKey)
                if (idOfLastViewedMessage != msg.messageId) {
                    alreadyRead = joinedRoomSyncApi.isAlreadyRead(chatKey, now)
                } else {
                    handler.chatRoomApi.markMessagesReadUpToTimeForChatRoom(chatRoom.id, now)
                    alreadyRead = true
                }
            }

            // Collab is checked first, so a collab room that is also a group chat is stored as
            // GROUPCHAT_COLLAB.
            val chatroomType =
                if (isCollab) ChatType.GROUPCHAT_COLLAB
                else if (chatRoom.isGroupChat) ChatType.PCR_GROUPCHAT
                else ChatType.CHAT_ROOM

            // Messages sent under the own user name are stored as outgoing
            val newMessage = if (TextUtils.equals(remoteAddress, username) || TextUtils.equals(remoteAddress, "$username@$domain")) {
                // Own messages, matched by bare username or username@domain, are stored with code
                // 2 and are always READ.
                Message(
                    0,
                    chatRoom.id,
                    chatroomType,
                    2,
                    now,
                    now,
                    /* message */ plainText,
                    msg.messageId,
                    MessageReadState.READ,
                    remoteAddress
                )
            } else {
                // Incoming messages get code 11 when already read, 12 when unread in a collab room
                // and 10 otherwise, with an unread state matching that choice.
                Message(
                    0,
                    chatRoom.id,
                    chatroomType,
                    if (alreadyRead) 11
                    else if (!alreadyRead && isCollab) 12
                    else 10,
                    now,
                    now,
                    /* message */ msg.plain,
                    msg.messageId,
                    if (alreadyRead) MessageReadState.READ
                    else MessageReadState.UNREAD_NOT_SWIPED,
                    remoteAddress
                )
            }
            handler.chatRoomApi.chatRepo.addMessage(newMessage)

            Log.d("ChatRoomApi", "onMultiUserChatNewMessage: Plain text -> '${plainText.take(1)}*' added!")
        }
    }
}
