/*
 * Finishes setup of a multi-user chat once the server reports it ready. If the cache has no valid
 * key for the chat and its item is JOINED_WAITING_FOR_SYNC, the unsaved room held in that item is
 * finalized. That means it gets the room's address as key and goes ACTIVE, then is invited to and
 * given its topic. It is also reported to the account's joined-room sync, stored, and announced on
 * roomSavedSubject. Either way, the key is then marked ready and, if the repository knows the
 * room, its pending messages are resent.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class ChatRoomApiHandlerReadyRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent,
    private val chat: XmppMultiUserChat
): Runnable {
    override fun run() {
        Log.d(TAG, "onMultiUserChatReady: isNewRoom: " + msg.isNewRoom + " ; room: " + msg.roomJid)

        val roomJid = msg.roomJid
        val chatKey = Jid.fromString(roomJid)
        // Only a chat with no valid key mapped yet, whose cache item waits for sync and still
        // holds an unsaved room, is finalized here; any other chat goes straight to setReady.
        if (handler.chatRoomApi.cache.getChatKeyByChat(chat) is InvalidJid) {
            val chatRoomCacheItem = handler.chatRoomApi.cache.getChatRoomCacheItem(chat)
            if (chatRoomCacheItem?.state == ChatRoomCacheState.JOINED_WAITING_FOR_SYNC) {
                chatRoomCacheItem.notSavedchatRoom?.let {
                    it.chatKey = chatKey
                    it.state = ChatRoomState.ACTIVE
                    handler.chatRoomApi.inviteToNewRoom(it, chat)
                    chat.changeSubject(it.topic)
                    // The joined-room record is only sent when a sync API is registered for this
                    // chat's account; otherwise this step is skipped and the room is still stored.
                    if (handler.chatRoomApi.joinedRoomSyncApis[chat.api.account] != null) {
                        handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.addJoinedRoom(
                            JoinedRoomData(
                                chatKey,
                                it.owners.first?.remoteAddress.orEmpty(),
                                it.joinTimeInSec,
                                roomName = it.name,
                                isGroupChat = it.isGroupChat
                            )
                        )
                    }
                    // The insert blocks this thread until the repository returns the new id, which
                    // is set on the room before roomSavedSubject emits it, so subscribers see the
                    // stored id.
                    val newRoomId = handler.chatRoomApi.chatRepo.addChatRoom(it).blockingGet()
                    it.id = newRoomId
                    handler.chatRoomApi.roomSavedSubject.onNext(it)

                    // The cache item now carries the key and drops its unsaved copy, since the
                    // room lives in the repository from here on.
                    chatRoomCacheItem.chatKey = chatKey
                    chatRoomCacheItem.notSavedchatRoom = null

                    handler.chatRoomApi.requestMemberList(chat, it.chatKey)
                }
            }
        }
        // Runs whether or not the room was finalized above.
        handler.chatRoomApi.cache.setReady(chatKey)

        //resend
        val room = handler.chatRoomApi.chatRepo.getChatRoomByJid(chatKey)
        if (room != null) {
            handler.chatRoomApi.resendAllPendingMessages(room)
        }
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
