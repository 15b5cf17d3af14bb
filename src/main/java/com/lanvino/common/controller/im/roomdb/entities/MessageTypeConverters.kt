/*
 * Stores MessageReadState by ordinal, so reordering the constants remaps saved rows, and an index
 * past the last constant throws.
 */
package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.TypeConverter

class MessageTypeConverters {

    @TypeConverter
    fun toChatRoomState(index: Int) = MessageReadState.values()[index]

    @TypeConverter
    fun toStateString(state: MessageReadState) = state.ordinal
}
