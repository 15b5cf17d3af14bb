/*
 * Handles an incoming room invitation by branching on the cached state of the SDK chat. If the
 * chat is unknown or not in a room, it builds an unsaved ChatRoom with the inviter as participant,
 * owner and creator. It then registers the chat in the cache as INVITED, parks that record on the
 * cache item and requests room info. A repeated invitation only requests room info again. When the
 * chat is waiting to join from sync, it joins, moves the parked lastViewedMessage onto the stored
 * room, marks it joined and active, saves it and may add a local notice message.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class InvitationReceivedRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val chat: XmppMultiUserChat,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent,
) : Runnable {

    override fun run() {
        val service =
            handler.chatRoomApi.serviceForAccount[chat.api.account.userAtDomain]
        // A room name that already has '@' is used as is; otherwise the service mapped to the
        // account is appended when non-blank, e.g. room "team" with service "svc" becomes
        // "team@svc", and with no service it stays "team".
        val jid = Jid.fromString(if (msg.room.contains('@')) msg.room else if (service.isNullOrBlank()) msg.room else "${msg.room}@$service")

        // A null state means the chat has no cache item yet, and it is handled the same way as
        // NOT_IN_CHAT_ROOM.
        val state = handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.state
        Log.d("ChatRoomApi", "onMultiUserChatInvitationReceived State: ${state?.name} User: ${jid.userAtDomain}")
        when (state) {
            null, ChatRoomCacheState.NOT_IN_CHAT_ROOM -> {
                val account = chat.api.account
                // An already stored room for this JID is set ACTIVE and saved right away, before
                // the new in-memory record is built.
                handler.chatRoomApi.chatRepo.getChatRoomByJid(jid)
                    ?.apply {
                        this.state = ChatRoomState.ACTIVE
                        handler.chatRoomApi.chatRepo.updateChatRoom(this)
                    }

                val index = ImpsUtils.removePortFromDomain(account.userAtDomain)
                val now = msg.timeStamp + msg.millisecond
                val joinTime = System.currentTimeMillis()
                val creationTime = System.currentTimeMillis()
                val chatType = ChatType.CHAT_ROOM.typeId.toLong()
                // Built with id 0 and not saved here; it stays in the cache item as
                // notSavedchatRoom until a later join merges it.
                val persistentChat = ChatRoom(
                    0,
                    chatType,
                    jid,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0,
                    index,
                    false,
                    joinTime,
                    now,
                    null,
                    creationTime,
                    null,
                    null,
                    false,
                    false,
                    false,
                    null,
                    null
                ).apply {
                    this.state = ChatRoomState.ACTIVE
                }

                // The inviter's JID from the event is reduced to userAtDomain and bound to the new
                // room's accountId.
                val participant = Participant(Jid.fromString(msg.jid).userAtDomain, EAccountType.Xmpp, persistentChat.accountId)
                // Nested getOrPut creates the per-room map and the set under key 3 on first use,
                // so the inviter is added even for a room never seen before.
                handler.chatRoomApi.mapOfParticipantsPerRoom.let { allParticipants ->
                    allParticipants.getOrPut(persistentChat.chatKey) { mutableMapOf() }.let { participants: MutableMap<Int, MutableSet<Participant>> ->
                        participants.getOrPut(3) { ParticipantsSet() }.let { members: MutableSet<Participant> ->
                            members.add(participant)
                        }
                    }
                }

                // The inviter is stored as owner and creator of the room
                persistentChat.owners.add(participant)
                persistentChat.roomCreator = participant.remoteAddress

                // Order matters: the cache item must be added before setState and
                // getChatRoomCacheItem, which look it up by chat; otherwise both find nothing and
                // the parked record is lost.
                handler.chatRoomApi.cache.add(chat, jid)
                handler.chatRoomApi.cache.setState(chat, ChatRoomCacheState.INVITED)
                handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.notSavedchatRoom = persistentChat

                chat.getRoomInfo()
            }
            // A repeated invitation creates no new record and only asks the SDK for room info
            // again.
            ChatRoomCacheState.INVITED -> {
                chat.getRoomInfo()
            }
            ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {

                // With no chat key in the cache, or no stored room for it, the invitation is
                // ignored without joining.
                val key = handler.chatRoomApi.cache.getChatKeyByChat(chat)
                if (key != null) {
                    val chatRoom = handler.chatRoomApi.chatRepo.getChatRoomByJid(key) ?: return
                    val username =
                        chat.api.account.settings.username
                    // Joins with the account's username, an empty string and the date of the
                    // stored room's last message, as returned by getLastMessageDateString.
                    chat.join(
                        false,
                        true,
                        username,
                        "",
                        handler.chatRoomApi.getLastMessageDateString(chatRoom),
                        ArrayList()
                    )

                    // The parked record only contributes lastViewedMessage and is then cleared, so
                    // it cannot be merged twice. The state changes happen only when a cache item
                    // exists, but the room is saved either way.
                    handler.chatRoomApi.cache.getChatRoomCacheItem(chatRoom.chatKey)
                        ?.let { item ->
                            item.notSavedchatRoom?.let { notSaved ->
                                chatRoom.lastViewedMessage = notSaved.lastViewedMessage
                            }
                            item.notSavedchatRoom = null

                            handler.chatRoomApi.setChatRoomState(item.chatKey, ChatRoomCacheState.JOINED_SYNCED)
                            chatRoom.state = ChatRoomState.ACTIVE
                        }
                    handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)

                    val accountId = chatRoom.accountId
                    // Group chat is checked before public room, e.g. accountId "a" gives "ADDED|a"
                    // for a group chat, "LOCAL_JOINED|a" for a public room and otherwise
                    // "LOCAL_INVITED|a".
                    val messageType = if (chatRoom.isGroupChat) "ADDED|$accountId"
                                else if (chatRoom.publicRoom) "LOCAL_JOINED|$accountId"
                                else "LOCAL_INVITED|$accountId"
                    // The notice counts as read when the room was joined before the last viewed
                    // message time from sync, e.g. joinTime 1000 and last viewed 5000 gives read.
                    // With no active account or no sync API the time is 0, so the notice stays
                    // unread.
                    val account =
                        handler.chatRoomApi.activeAccounts.firstOrNull { account -> account.userAtDomain == chatRoom.accountId }
                    var alreadyRead = false
                    if (account != null) {
                        val lastViewedMessageTimeInMs = (handler.chatRoomApi.joinedRoomSyncApis[account] as JoinedRoomSyncApiImpl?)
                            ?.getLastViewedMessageTimeInMs(chatRoom.chatKey) ?: 0L
                        alreadyRead = chatRoom.joinTime < lastViewedMessageTimeInMs
                    }
                    // No notice is added for rooms the user owns or collab rooms; public rooms
                    // always get a READ notice, and others are READ only if already read.
                    if (!chatRoom.isUserOwner && !chatRoom.isCollab) {
                        Log.d("ChatRoomApi", "Local message added (join room): ${chatRoom.name} public: ${chatRoom.publicRoom}")
                        val now = System.currentTimeMillis()
                        handler.chatRoomApi.chatRepo.addMessage(
                            Message(
                                0,
                                chatRoom.id,
                                ChatType.typeFromInt(chatRoom.type),
                                20,
                                now,
                                now,
                                messageType,
                                /* date */now.toString(),
                                if (!chatRoom.publicRoom && !alreadyRead) MessageReadState.UNREAD_NOT_SWIPED else MessageReadState.READ,
                                ""
                            )
                        )
                    }
                }
            }
            else -> Log.d("ChatRoomApi", "onMultiUserChatInvitationReceived: Received invite, but status was: $state")
        }
    }
}
