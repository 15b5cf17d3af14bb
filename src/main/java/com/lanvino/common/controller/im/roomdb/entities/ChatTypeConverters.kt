/*
 * Room converters that store ChatType by its typeId and a Jid set as a single string.
 */
package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.TypeConverter

import com.lanvino.common.controller.im.v2.Jid

class ChatTypeConverters  {
    
    @TypeConverter
    fun toChatType(typeId: Int): ChatType = ChatType.values().find { it.typeId == typeId } ?: ChatType.INVALID
    
    @TypeConverter
    fun toChatTypeId(chatType: ChatType): Int = chatType.typeId
    
    @TypeConverter
    fun toJidSet(serialized: String): HashSet<Jid> = if (serialized.isEmpty()) HashSet() else serialized.split("||").map { Jid.fromString(it) }.toHashSet()
    
    @TypeConverter
    fun toString(set: HashSet<Jid>): String = set.map { it.fullJid }.joinToString("||")
}
