/*
 * Handles a multi-user chat error for a room found in the cache by picking a cleanup step from the
 * error type and the room's cached state, then publishing the error on errorEventObservable.
 * RoomNotFound declines invites, drops pending joins, and for rooms joining from sync may mark the
 * stored room OFFLINE and remove it from the account's joined-room sync list. NotAMember removes
 * non-collab rooms from both the sync list and the cache. Every other type is only logged.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class ChatRoomErrorRunnable(private val handler: ChatRoomApiImplHandler, private val chat: XmppMultiUserChat,
                                     private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent) : Runnable {
    override fun run() {
        // When the chat has no cache item, the whole block is skipped, so no cleanup happens and
        // no error event is published.
        handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.let {
            val type = ChatRoomErrorType.fromSdkValue(msg.type)
            Log.e("ChatRoomApi", "On onMultiUserChatError ${msg.error} type: '$type' state: ${it.state} room: ${it.chatKey}")
            when (type) {
                ChatRoomErrorType.RoomNotFound -> {
                    when (it.state) {
                        ChatRoomCacheState.INVITED -> {
                            chat.decline("")
                            handler.chatRoomApi.cache.remove(chat)
                        }
                        ChatRoomCacheState.WAITING_TO_JOIN -> {
                            handler.chatRoomApi.cache.remove(it.xmppChat)
                            // The rooms gathered in joinedRoomsToSync are handed to the account's
                            // sync API only after the last waiting-to-join room is resolved. The
                            // list is then cleared, so a later flush starts empty.
                            if (!handler.chatRoomApi.cache.hasWaitingToJoinChats()) {
                                (handler.chatRoomApi.joinedRoomSyncApis[chat.api.account] as JoinedRoomSyncApiImpl?)?.addJoinedRooms(handler.chatRoomApi.joinedRoomsToSync)
                                handler.chatRoomApi.joinedRoomsToSync.clear()
                            }
                        }
                        ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {
                            val imChat = handler.chatRoomApi.chatRepo.getChatRoomByJid(it.chatKey)
                            // Only a private room that is not currently active is switched to
                            // OFFLINE. Public or active rooms, or a room missing from the
                            // repository, keep their stored state.
                            if (imChat != null && !imChat.publicRoom &&
                                !handler.chatRoomApi.isChatRoomActive(imChat.chatKey)) {
                                Log.d("ChatRoomApi", "onMultiUserChatError: WAITING_TO_JOIN_FROM_SYNC [${imChat.name}] goes OFFLINE")
                                imChat.state = ChatRoomState.OFFLINE
                                handler.chatRoomApi.chatRepo.updateChatRoom(imChat)
                            }
                            (handler.chatRoomApi.joinedRoomSyncApis[chat.api.account] as JoinedRoomSyncApiImpl?)?.removeJoinedRoom(JoinedRoomData(it.chatKey))
                            // The room leaves the cache only after its entry is dropped from the
                            // account's joined-room sync list, whether or not its stored state
                            // changed.
                            handler.chatRoomApi.cache.remove(chat)
                        }
                        else -> {
                        }//do nothing
                    }
                }

                ChatRoomErrorType.NotAMember -> {
                    // Collab rooms stay cached and stay in the sync list on this error.
                    if (!it.isCollab) {
                        (handler.chatRoomApi.joinedRoomSyncApis[chat.api.account] as JoinedRoomSyncApiImpl?)?.removeJoinedRoom(JoinedRoomData(it.chatKey))
                        handler.chatRoomApi.cache.remove(chat)
                    }
                }

                // These types change nothing, but the error event below is still emitted for them.
                ChatRoomErrorType.NoError,
                ChatRoomErrorType.PasswordRequired,
                ChatRoomErrorType.UserBanned,
                ChatRoomErrorType.CreationRestricted,
                ChatRoomErrorType.ReservedNicknameRequired,
                ChatRoomErrorType.NicknameConflict,
                ChatRoomErrorType.MaximumUsersReached,
                ChatRoomErrorType.OtherError -> {
                    Log.d("ChatRoomApi", "Not handling $type.")
                }
                }

            // Emitted for every error type, NoError included, as long as a cache item was found.
            handler.chatRoomApi.errorEventObservable.onNext(ChatRoomErrorEvent(it.chatKey, type, msg.error))
        }
    }
}
