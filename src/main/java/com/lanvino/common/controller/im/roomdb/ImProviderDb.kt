/*
 * Room database holding the rooms and messages tables and handing out their two DAOs.
 */
package com.lanvino.common.controller.im.roomdb

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomTypeConverters
import com.lanvino.common.controller.im.roomdb.entities.ChatTypeConverters
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters

/**
 * Version 6 is the target that the migration chain ending in MIGRATION_5_6 reaches.
 */
@Database(
        entities = [ChatRoom::class, Message::class],
        version = 6,
        exportSchema = true)
/**
 * Converters registered here apply to every entity and DAO, such as the ChatType parameter in
 * ChatRoomDao.
 */
@TypeConverters(ChatRoomTypeConverters::class, MessageTypeConverters::class, ChatTypeConverters::class)
abstract class ImProviderDb : RoomDatabase() {
    abstract fun getChatRoomDao() : ChatRoomDao
    abstract fun getMessageDao() : MessageDao
}
