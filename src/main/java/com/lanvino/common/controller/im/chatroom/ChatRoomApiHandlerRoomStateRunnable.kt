/*
 * Applies a room-state change event to the chat room kept for this chat's cached key. An empty
 * creation time is read as having left the room: a stored room that is not active goes OFFLINE,
 * and a local notice is added the first time it does. Otherwise the room info is copied onto the
 * stored room or, for rooms still invited or waiting to join, onto the cache's unsaved room. The
 * cache state then decides whether to join or accept, store the room, and move it to
 * JOINED_SYNCED. Joined-room records are batched in joinedRoomsToSync and handed to the account's
 * sync API once no chat is waiting to join.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class ChatRoomApiHandlerRoomStateRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent,
    private val chat: XmppMultiUserChat
): Runnable {

    override fun run() {
        val roomInfo = msg.state
        val name = roomInfo.name
        val isReady = roomInfo.isReady
        val creationTimeString = roomInfo.creation
        val description = roomInfo.description
        val isCreatedBySelf = roomInfo.isCreatedBySelf
        val isPersistent = roomInfo.isPersistent
        val isPublic = roomInfo.isPublic
        val anonymousMode = roomInfo.anonymousMode
        Log.d(TAG, ("onMultiUserChatRoomStateChanged: name " + name + "| is ready " + isReady + "| creation " + creationTimeString
                + " |description: " + description + " |isCreatedBySelf " + isCreatedBySelf + " |isPersistent " + isPersistent + " |public " + isPublic
                + " | anonymousMode " + anonymousMode
                + "| key: " + handler.chatRoomApi.cache.getChatKeyByChat (chat)))

        // A null key means the chat is not in the cache, and the event is then ignored.
        val chatKey = handler.chatRoomApi.cache.getChatKeyByChat(chat)
        chatKey?.let { jid ->
            var chatRoomModel = handler.chatRoomApi.chatRepo.getChatRoomByJid(jid)

            if (roomInfo.creation.isEmpty()) { //we probably left the room
                // Only a room already in the repository and no longer active is taken offline; an
                // unknown room or one still active is left untouched.
                if ((chatRoomModel != null) && !handler.chatRoomApi.isChatRoomActive(jid)) {
                    // The notice is only written on the transition, so repeated left events for a
                    // room already OFFLINE add no duplicate message.
                    if (chatRoomModel.state != ChatRoomState.OFFLINE) {
                        Log.d(TAG, "onMultiUserChatRoomStateChanged: Local message added (left room): " + chatRoomModel.name + " public: " + chatRoomModel.publicRoom)
                        // The sender field carries the LOCAL_LEFT prefix plus the account id, and
                        // the current time in milliseconds serves as both timestamps and the text
                        // field.
                        val localNoticeFrom = "LOCAL_LEFT|" + chatRoomModel.accountId
                        val curTimeMs = System.currentTimeMillis()
                        val newMessage = Message(
                            0L, chatRoomModel.id, ChatType.typeFromInt(chatRoomModel.type), 20, curTimeMs, curTimeMs, localNoticeFrom,
                            curTimeMs.toString(), MessageReadState.UNREAD_NOT_SWIPED
                        )
                        handler.chatRoomApi.chatRepo.addMessage(newMessage)
                    }
                    Log.d(TAG, "onMultiUserChatRoomStateChanged: User left -> [" + chatRoomModel.name + "] goes OFFLINE")
                    chatRoomModel.state = ChatRoomState.OFFLINE
                    handler.chatRoomApi.chatRepo.updateChatRoom(chatRoomModel)
                }
            } else {
                // Local room info is refreshed before the model is changed.
                handler.chatRoomApi.updateLocalRoomInfo(jid, roomInfo)
                // Taken before the fallback below, so it records whether the room came from the
                // repository; the WAITING_TO_JOIN_FROM_SYNC branch uses it to choose update over
                // insert.
                val isMyChatroom = chatRoomModel != null
                val item = handler.chatRoomApi.cache.getChatRoomCacheItem(jid)
                item?.setPublic(roomInfo.isPublic)
                // A room not yet stored falls back to the cache's unsaved room, but only in the
                // three pre-join states; in any other state the event changes nothing further.
                if (chatRoomModel == null) {
                    val tmpChatRoomStates = listOf(
                        ChatRoomCacheState.INVITED,
                        ChatRoomCacheState.WAITING_TO_JOIN,
                        ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC
                    )
                    if (tmpChatRoomStates.contains(item?.state)) {
                        chatRoomModel = item?.notSavedchatRoom
                    }
                }
                if (chatRoomModel != null) {
                    Log.d(TAG, "Room Info name| old " + chatRoomModel.name + " | new " + name)
                    // An empty name keeps the old one, and the sync API only learns the new name
                    // when the room is JOINED_SYNCED or JOINED_WAITING_FOR_SYNC.
                    if(name.isNotEmpty()) {
                        chatRoomModel.name = name
                        val stateAccepted = listOf(
                            ChatRoomCacheState.JOINED_SYNCED,
                            ChatRoomCacheState.JOINED_WAITING_FOR_SYNC
                        )
                        if(stateAccepted.contains(item?.state) && handler.chatRoomApi.joinedRoomSyncApis[chat.api.account] != null) {
                            handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.updateField(
                                Pair(chatRoomModel.chatKey, Pair(JoinRoomStorageField.ROOM_NAME, roomInfo.name))
                            )
                        }
                    }
                    chatRoomModel.description = description
                    chatRoomModel.publicRoom = roomInfo.isPublic
                    // Wire values 0, 1 and 2 map to the three modes; any other value falls back to
                    // NON_ANONYMOUS.
                    chatRoomModel.anonymousMode = when (roomInfo.anonymousMode) {
                        0 -> ChatRoomAnonymousMode.NON_ANONYMOUS
                        1 -> ChatRoomAnonymousMode.SEMI_ANONYMOUS
                        2 -> ChatRoomAnonymousMode.FULL_ANONYMOUS
                        else -> ChatRoomAnonymousMode.NON_ANONYMOUS
                    }
                    // A subject of a single space is stored as an empty topic.
                    chatRoomModel.topic = if (roomInfo.subject == " ") "" else roomInfo.subject
                    chatRoomModel.open = roomInfo.isOpen
                    chatRoomModel.moderated = roomInfo.isModerated

                    // A room that is neither public, open nor persistent is typed as a group chat.
                    // If the account lacks that feature, the return leaves the whole handler. The
                    // fields set above stay only on the in-memory model: nothing is joined or
                    // persisted, and no member list is requested.
                    if (!roomInfo.isPublic && !roomInfo.isOpen && !roomInfo.isPersistent) {
                        if (handler.chatRoomApi.groupChat.isEnabled) {
                            chatRoomModel.type = ChatType.PCR_GROUPCHAT.typeId
                        } else {
                            Log.w(TAG, "Chat room identified as group chat, but feature is not enabled on this account. ${chatRoomModel.chatKey} ${chatRoomModel.name}")

                            return
                        }
                    }

                    Log.d(TAG, "onMultiUserChatRoomStateChanged [" + roomInfo.name + "] -> " + item!!.state)

                    when (item.state) {
                        // For both states the room is queued in joinedRoomsToSync, then joined
                        // when waiting to join or accepted when invited, stored with a blocking
                        // insert and marked JOINED_SYNCED.
                        ChatRoomCacheState.INVITED, ChatRoomCacheState.WAITING_TO_JOIN -> {
                            handler.chatRoomApi.joinedRoomsToSync.add(
                                JoinedRoomData(
                                    chatRoomModel.chatKey,
                                    chatRoomModel.roomCreator, chatRoomModel.joinTimeInSec,
                                    chatRoomModel.joinTimeInSec
                                )
                            )
                            if (item.state == ChatRoomCacheState.WAITING_TO_JOIN) {
                                Log.d(TAG, "Joining room ${chatRoomModel.chatKey} with string: ${handler.chatRoomApi.getLastMessageDateString(chatRoomModel)}")
                                chat.join(
                                    false, true, chat.api.account.settings.username, "",
                                    handler.chatRoomApi.getLastMessageDateString(chatRoomModel), ArrayList()
                                )
                            } else {
                                Log.d(TAG, "Accepting join: ${chatRoomModel.name}")
                                chat.accept(chat.api.account.settings.username, handler.chatRoomApi.getLastMessageDateString(chatRoomModel), ArrayList())
                            }

                            handler.chatRoomApi.chatRepo.addChatRoom(chatRoomModel).blockingGet()

                            handler.chatRoomApi.cache.getChatRoomCacheItem(chatRoomModel.chatKey)?.notSavedchatRoom = null
                            handler.chatRoomApi.setChatRoomState(chatRoomModel.chatKey, ChatRoomCacheState.JOINED_SYNCED)
                            // The batch is flushed only after the last waiting chat. For example,
                            // with two rooms waiting, the first completion still sees one waiting
                            // and keeps its record queued; the second sends both records and
                            // clears the list.
                            if (!handler.chatRoomApi.cache.hasWaitingToJoinChats()) {
                                handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.addJoinedRooms(handler.chatRoomApi.joinedRoomsToSync)
                                handler.chatRoomApi.joinedRoomsToSync.clear()
                            }
                        }
                        ChatRoomCacheState.JOINED_NOT_SYNCABLE -> {
                            throw NotImplementedError()
                        }
                        // An already synced room only needs to go ACTIVE and be saved with the new
                        // info.
                        ChatRoomCacheState.JOINED_SYNCED -> {
                            chatRoomModel.state = ChatRoomState.ACTIVE
                            handler.chatRoomApi.chatRepo.updateChatRoom(chatRoomModel)
                        }
                        // Joins with the same arguments as WAITING_TO_JOIN, but the joined-room
                        // record is not queued here.
                        ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {
                            chat.join(
                                false, true,
                                chat.api.account.settings.username, "",
                                handler.chatRoomApi.getLastMessageDateString(chatRoomModel), ArrayList()
                            )

                            // When the model came from the repository, the last viewed message is
                            // carried over from the cache's unsaved copy before that copy is
                            // dropped.
                            handler.chatRoomApi.cache.getChatRoomCacheItem(chatRoomModel.chatKey)?.let { cacheItem ->
                                cacheItem.notSavedchatRoom?.let { storedRoom ->
                                    chatRoomModel.lastViewedMessage = storedRoom.lastViewedMessage
                                }
                                cacheItem.notSavedchatRoom = null
                                handler.chatRoomApi.setChatRoomState(cacheItem.chatKey, ChatRoomCacheState.JOINED_SYNCED)
                                chatRoomModel.state = ChatRoomState.ACTIVE
                            }
                            // A room found in the repository is updated; one taken from the cache
                            // is inserted with a blocking call.
                            if (isMyChatroom) {
                                handler.chatRoomApi.chatRepo.updateChatRoom(chatRoomModel)
                            } else {
                                handler.chatRoomApi.chatRepo.addChatRoom(chatRoomModel).blockingGet()
                            }
                        }
                        else -> {}
                    }

                    Log.d(TAG, "room info updating chat room| name: " + chatRoomModel.name + " jid:" + chatRoomModel.chatKey + " desc:" + chatRoomModel.description)
                    Log.d(TAG, "room info 2 room| time string: " + roomInfo.creation + " time: " + chatRoomModel.creationTime)
                    // A member list is requested only for a ready, non-public room whose cache
                    // item reads JOINED_SYNCED at this point.
                    if (item.state == ChatRoomCacheState.JOINED_SYNCED && roomInfo.isReady && !roomInfo.isPublic) {
                        handler.chatRoomApi.requestMemberList(chat, chatRoomModel.chatKey)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "ChatRoomApi"
    }
}
