/*
 * Holds one chat room as Room maps it. The primary constructor gives every property a default, so
 * ChatRoom() is a usable empty room. The secondary constructor takes a row whose object columns
 * may be null and substitutes those same defaults; it narrows the Long type column to Int. The
 * derived flags read type and state, while chatKey drives the key comparison and the invite link.
 * As a data class, equals and hashCode use all the primary-constructor properties,
 * lastViewedMessage included.
 */
package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.ParticipantsSet

/**
 * One row of the rooms table: a chat room, a group chat or a collaboration chat. The 24 columns
 * are those ChatRoomDao_Impl writes and reads, in the same order. lastViewedMessage is kept in
 * memory only.
 */
@Entity(tableName = "rooms")
data class ChatRoom(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Long = 0,
        @ColumnInfo(name = "type") var type: Int = ChatType.CHAT_ROOM.typeId,
        @ColumnInfo(name = "chatKey") var chatKey: Jid = InvalidJid(),
        @ColumnInfo(name = "jid") var jid: Jid = InvalidJid(),
        @ColumnInfo(name = "name") var name: String = "",
        @ColumnInfo(name = "description") var description: String = "",
        @ColumnInfo(name = "owners") var owners: ParticipantsSet = ParticipantsSet(),
        @ColumnInfo(name = "members") var members: ParticipantsSet = ParticipantsSet(),
        @ColumnInfo(name = "invited") var invited: ParticipantsSet = ParticipantsSet(),
        @ColumnInfo(name = "password") var password: ChatRoomPassword = ChatRoomPassword(""),
        @ColumnInfo(name = "color") var color: Int = 0,
        @ColumnInfo(name = "accountId") var accountId: String = "",
        @ColumnInfo(name = "publicRoom") var publicRoom: Boolean = false,
        @ColumnInfo(name = "modTime") var modTime: Long = 0,
        @ColumnInfo(name = "creationTime") var creationTime: Long = 0,
        @ColumnInfo(name = "state") var state: ChatRoomState = ChatRoomState.ACTIVE,
        @ColumnInfo(name = "joinTime") var joinTime: Long = 0,
        @ColumnInfo(name = "topic") var topic: String = "",
        @ColumnInfo(name = "notificationsLevel") var notificationsLevel: ChatRoomNotificationLevel = ChatRoomNotificationLevel.ALL,
        @ColumnInfo(name = "isOpen") var open: Boolean = false,
        @ColumnInfo(name = "isModerated") var moderated: Boolean = false,
        @ColumnInfo(name = "isPersistent") var persistent: Boolean = false,
        @ColumnInfo(name = "roomCreator") var roomCreator: String = "",
        @ColumnInfo(name = "anonymousMode") var anonymousMode: ChatRoomAnonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS,
        @Ignore var lastViewedMessage: Long = 0
) {
    /**
     * The row form: every column in table order. A null object value takes the field's default.
     */
    constructor(id: Long, type: Long, chatKey: Jid?, jid: Jid?, name: String?, description: String?,
                owners: ParticipantsSet?, members: ParticipantsSet?, invited: ParticipantsSet?,
                password: ChatRoomPassword?, color: Int, accountId: String?, publicRoom: Boolean,
                modTime: Long, creationTime: Long, state: ChatRoomState?, joinTime: Long, topic: String?,
                notificationsLevel: ChatRoomNotificationLevel?, open: Boolean, moderated: Boolean,
                persistent: Boolean, roomCreator: String?, anonymousMode: ChatRoomAnonymousMode?) : this(
            id, type.toInt(), chatKey ?: InvalidJid(), jid ?: InvalidJid(), name ?: "", description ?: "",
            owners ?: ParticipantsSet(), members ?: ParticipantsSet(), invited ?: ParticipantsSet(),
            password ?: ChatRoomPassword(""), color, accountId ?: "", publicRoom, modTime, creationTime,
            state ?: ChatRoomState.ACTIVE, joinTime, topic ?: "",
            notificationsLevel ?: ChatRoomNotificationLevel.ALL, open, moderated, persistent,
            roomCreator ?: "", anonymousMode ?: ChatRoomAnonymousMode.NON_ANONYMOUS)

    /** joinTime is kept in ms; the joined-rooms storage wants seconds. */
    val joinTimeInSec: Long
        get() = joinTime / 1000

    // Compares the raw Int type with PCR_GROUPCHAT's typeId, so any other stored id, including one
    // that matches no ChatType, gives false.
    val isGroupChat: Boolean
        get() = type == ChatType.PCR_GROUPCHAT.typeId

    // Uses the same raw comparison against GROUPCHAT_COLLAB; isGroupChat and isCollab both read
    // type, so a change to type changes both.
    val isCollab: Boolean
        get() = type == ChatType.GROUPCHAT_COLLAB.typeId

    // Only OFFLINE counts; a room in the LEFT state is not offline.
    val isOffline: Boolean
        get() = state == ChatRoomState.OFFLINE

    /**
     * The logged-in account created the room.
     */
    val isUserOwner: Boolean
        get() = roomCreator.isNotEmpty() && roomCreator.equals(accountId, ignoreCase = true)

    /**
     * Same test as JoinedRoomData.hasSameChatKey: only userAtDomain counts.
     */
    fun hasSameChatKey(other: Jid): Boolean = chatKey.userAtDomain == other.userAtDomain

    // Joins "xmpp:", the userAtDomain of chatKey and "?join", so any change to chatKey changes the
    // link.
    fun getChatRoomInviteLink(): String = "xmpp:" + chatKey.userAtDomain + "?join"
}
