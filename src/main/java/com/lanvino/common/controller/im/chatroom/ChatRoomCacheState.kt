package com.lanvino.common.controller.im.chatroom

/**
 * Where the app stands with a room on the server.
 */
enum class ChatRoomCacheState {
    NOT_IN_CHAT_ROOM,
    /** An invitation arrived and is not answered yet. */
    INVITED,
    /** Join sent for a room the user picked. */
    WAITING_TO_JOIN,
    /** Join sent for a room from the joined-rooms storage. */
    WAITING_TO_JOIN_FROM_SYNC,
    /** Joined; the room still has to be written to the joined-rooms storage. */
    JOINED_WAITING_FOR_SYNC,
    /** Joined and kept in the joined-rooms storage. */
    JOINED_SYNCED,
    /** Joined, but never stored: conference chats. */
    JOINED_NOT_SYNCABLE;

    val isJoined: Boolean
        get() = this == JOINED_WAITING_FOR_SYNC || this == JOINED_SYNCED || this == JOINED_NOT_SYNCABLE
}
