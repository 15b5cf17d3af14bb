/*
 * Runnables that each apply one SDK room event to the state shared through the handler's
 * chatRoomApi: the participant sets per room, the room cache and the stored rooms. Each task first
 * turns the SDK chat into its room key through the cache and stops if the chat is unknown, so
 * events for chats no longer cached change nothing. Listeners on participantChangedObservable hear
 * only of real changes, with 1 for an addition and 0 for a removal.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

/**
 * A participant entered a room: it is added to the room's participant set of its affiliation.
 */
internal class ParticipantAddedTask(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val chatKey = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
        val jid = msg.state.jid.takeIf { !it.isNullOrEmpty() }
            ?: "${msg.nickname}@${chat.api.account.settings.domain}"
        val participant = Participant(jid.substringBefore('/'), EAccountType.Xmpp, chat.api.account.userAtDomain)
        val participantsPerRoom = handler.chatRoomApi.mapOfParticipantsPerRoom.getOrPut(chatKey) { mutableMapOf() }
        // Sets are kept per affiliation and created on first use; when add reports no change,
        // nothing is logged or emitted.
        if (participantsPerRoom.getOrPut(msg.state.affiliation) { ParticipantsSet() }.add(participant)) {
            Log.d("ChatRoomApi", "onParticipantAdded ${msg.nickname} to $chatKey")
            handler.chatRoomApi.participantChangedObservable.onNext(1)
        }
    }
}

/**
 * A participant left a room: it is dropped from every participant set of the room.
 */
internal class ParticipantRemovedTask(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val chatKey = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
        val nickname = msg.nickname.substringBefore('@')
        var removed = false
        // removeAll is evaluated before the ||, so it runs on every set, and removed stays true
        // once any set lost a member.
        handler.chatRoomApi.mapOfParticipantsPerRoom[chatKey]?.values?.forEach { participants ->
            removed = participants.removeAll { it.remoteAddress.substringBefore('@').equals(nickname, ignoreCase = true) } || removed
        }
        Log.d("ChatRoomApi", "onParticipantRemoved ${msg.nickname} from $chatKey (${msg.reason}) removed: $removed")
        if (removed) {
            handler.chatRoomApi.participantChangedObservable.onNext(0)
        }
    }
}

/**
 * The room's subject changed: it becomes the stored room's topic.
 */
internal class SubjectChangedTask(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val chatKey = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
        // A room created here but not stored yet is found through the cache's notSavedchatRoom;
        // with neither, the subject is dropped.
        val chatRoom = handler.chatRoomApi.chatRepo.getChatRoomByJid(chatKey)
            ?: handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.notSavedchatRoom
            ?: return
        if (chatRoom.topic != msg.subject) {
            Log.d("ChatRoomApi", "onMultiUserChatSubjectChanged [$chatKey] by ${msg.nickname}")
            chatRoom.topic = msg.subject
            // Id 0 means the room has no row yet, so only the in-memory object gets the new topic.
            if (chatRoom.id != 0L) {
                handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)
            }
        }
    }
}

/**
 * The user's own place in a room changed. Banned, kicked or removed means the user is out of the
 * room: it goes offline and is dropped from the cache.
 */
internal class ParticipantSelfUpdatedTask(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        val state = msg.state
        // Any other self update returns here without touching anything.
        if (!state.isBanned && !state.isKicked && !state.isRemoved) return
        val chatKey = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
        handler.chatRoomApi.chatRepo.getChatRoomByJid(chatKey)?.let { chatRoom ->
            if (chatRoom.state != ChatRoomState.OFFLINE) {
                chatRoom.state = ChatRoomState.OFFLINE
                handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)
            }
        }
        // The chat leaves the cache and its participant sets are dropped even when no stored room
        // exists for it.
        handler.chatRoomApi.cache.remove(chat)
        handler.chatRoomApi.mapOfParticipantsPerRoom.remove(chatKey)
        handler.chatRoomApi.setChatRoomState(chatKey, ChatRoomCacheState.NOT_IN_CHAT_ROOM)
    }
}
