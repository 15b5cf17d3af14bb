package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmppgroup.CollabChatInfo
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat

import java.util.concurrent.CopyOnWriteArrayList

/**
 * One SDK room chat the app holds: the room it is for (an InvalidJid until the server names a new
 * room), its state, and for a room not stored yet, the ChatRoom to store once it is ready.
 */
class ChatRoomCacheItem(val xmppChat: XmppMultiUserChat, var chatKey: Jid, val isCollab: Boolean = false) {
    var state: ChatRoomCacheState = ChatRoomCacheState.NOT_IN_CHAT_ROOM
    var notSavedchatRoom: ChatRoom? = null
    /** The server reported the room ready for this chat. */
    var ready: Boolean = false
    /** Null until the room's state has told whether it is public. */
    var public: Boolean? = null
        private set

    fun setPublic(isPublic: Boolean) {
        public = isPublic
    }
}

/**
 * The room chats open with the SDK, found by chat or by room.
 */
class ChatRoomCache {
    private val items = CopyOnWriteArrayList<ChatRoomCacheItem>()

    /** Conference chats waiting until their account announces a room service. */
    val waitingCollabList: MutableList<CollabChatInfo> = CopyOnWriteArrayList()

    fun add(chat: XmppMultiUserChat, chatKey: Jid) {
        remove(chat)
        items.add(ChatRoomCacheItem(chat, chatKey))
    }

    /** A room created here: its key comes with the ready event; the room is stored then. */
    fun add(chat: XmppMultiUserChat, chatRoom: ChatRoom) {
        remove(chat)
        items.add(ChatRoomCacheItem(chat, chatRoom.chatKey).apply { notSavedchatRoom = chatRoom })
    }

    fun addAsCollabChat(chat: XmppMultiUserChat, chatKey: Jid) {
        remove(chat)
        items.add(ChatRoomCacheItem(chat, chatKey, isCollab = true))
    }

    fun addToCollabWaitingList(info: CollabChatInfo) {
        waitingCollabList.removeAll { it.chatRoomJid == info.chatRoomJid }
        waitingCollabList.add(info)
    }

    fun remove(chat: XmppMultiUserChat) {
        items.removeAll { it.xmppChat == chat }
    }

    fun deleteChatRoom(chatKey: Jid) {
        items.removeAll { it.chatKey == chatKey }
    }

    fun clearCacheForAccount(account: XmppAccount) {
        items.removeAll { it.xmppChat.api.account == account }
        waitingCollabList.removeAll { it.account == account }
    }

    fun getChatRoomCacheItem(chat: XmppMultiUserChat): ChatRoomCacheItem? = items.find { it.xmppChat == chat }

    fun getChatRoomCacheItem(chatKey: Jid): ChatRoomCacheItem? = items.find { it.chatKey == chatKey }

    fun getChatKeyByChat(chat: XmppMultiUserChat): Jid? = getChatRoomCacheItem(chat)?.chatKey

    fun getXmppChat(chatKey: Jid): XmppMultiUserChat? = getChatRoomCacheItem(chatKey)?.xmppChat

    fun setState(chat: XmppMultiUserChat, state: ChatRoomCacheState) {
        getChatRoomCacheItem(chat)?.state = state
    }

    fun setState(event: ChatRoomStateEvent) {
        getChatRoomCacheItem(event.chatKey)?.state = event.state
    }

    /**
     * The room is joined. A room joined from the storage or by the user is synced now; a conference
     * chat stays unsyncable and a new room keeps waiting for its sync.
     */
    fun setReady(chatKey: Jid) {
        getChatRoomCacheItem(chatKey)?.let {
            it.ready = true
            it.state = when {
                it.isCollab -> ChatRoomCacheState.JOINED_NOT_SYNCABLE
                it.state == ChatRoomCacheState.JOINED_WAITING_FOR_SYNC && it.notSavedchatRoom != null -> it.state
                else -> ChatRoomCacheState.JOINED_SYNCED
            }
        }
    }

    fun joined(chatKey: Jid): Boolean = getChatRoomCacheItem(chatKey)?.state?.isJoined == true

    fun hasWaitingToJoinChats(): Boolean = items.any {
        it.state == ChatRoomCacheState.WAITING_TO_JOIN || it.state == ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC
    }

    fun isPublic(chatKey: Jid): Boolean? = getChatRoomCacheItem(chatKey)?.public

    fun isCollab(chatKey: Jid): Boolean = getChatRoomCacheItem(chatKey)?.isCollab == true
}
