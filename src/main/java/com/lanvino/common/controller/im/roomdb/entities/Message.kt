package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "messages", indices = [Index(value = ["externalId"], unique = true)])
data class Message(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Long = 0,

        @ColumnInfo(name = "chatId")
        var chatId: Long = 0,

        @ColumnInfo(name = "chatType")
        var chatType: ChatType = ChatType.CHAT_ROOM,

        @ColumnInfo(name = "status")
        var status: Int = 0,
        @ColumnInfo(name = "creationTime")
        var creationTime: Long = 0,
        @ColumnInfo(name = "modificationTime")
        var modificationTime: Long = 0,

        @ColumnInfo(name = "text")
        var text: String = "",
        @ColumnInfo(name = "externalId")
        var externalId: String = "",
        @ColumnInfo(name = "read")
        var readState: MessageReadState = MessageReadState.UNREAD_NOT_SWIPED,

        @ColumnInfo(name = "remoteAddress")
        var remoteAddress: String = ""
) : ExternalIdIdentifiable {
    // Status values that denote an outgoing message
    @Ignore
    private val outgoingList = listOf(2, 3, 6, 1, 4, 5)

    // Status values that denote an incoming message
    @Ignore
    private val incomingList = listOf(11, 10, 12)

    override fun getExternalID() = externalId

    /**
     * A status in neither list, such as 20, which isLocal checks, makes both isOutgoing and
     * isIncoming false.
     */
    fun isOutgoing(): Boolean = outgoingList.contains(status)

    fun isIncoming(): Boolean = incomingList.contains(status)

    fun isLocal(): Boolean = status == 20

    /**
     * Status 12 is also in the incoming list, so a message with it counts as both collab and
     * incoming.
     */
    fun isCollab(): Boolean = status == 12
}
