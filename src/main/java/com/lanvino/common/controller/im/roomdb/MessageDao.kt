/*
 * Room data access for the messages table: insert, update, delete, read marking, and lookups by
 * id, external id, chat or room. Two queries also read rooms to resolve a chatKey or a room type.
 * Single, Maybe and Flowable returns go through RxJava, while plain returns block on the calling
 * thread.
 */
package com.lanvino.common.controller.im.roomdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.lanvino.common.controller.im.roomdb.entities.Message

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface MessageDao {

    // @formatter:off
    @Query("""
        SELECT * 
        FROM messages 
        WHERE chatId = :chatId """)   // @formatter:on
    fun getAllMessagesForChat(chatId: Long): Single<List<Message>>

    /**
     * With IGNORE the call returns -1 instead of failing when the row clashes with an existing id
     * or with the unique externalId index.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMessage(message: Message): Long

    /**
     * Rows are matched by primary key, and the return value is the number of rows removed.
     */
    @Delete
    fun deleteMessages(messages: List<Message>): Int

    @Update
    fun updateMessages(message: List<Message>): Int

    @Query("SELECT * FROM messages WHERE externalId IS :externalId")
    fun getMessageByExternalId(externalId: String): Message?

    @Query("UPDATE messages SET read = 1 WHERE id in (:messageIds)")
    fun markRead(messageIds: List<Long>)

    @Query("UPDATE messages SET read = 1 WHERE chatId = :chatId")
    fun markReadChat(chatId: Long): Int

    /**
     * The Maybe completes without a value when no row has this id.
     */
    @Query("SELECT * FROM messages WHERE id IS :id")
    fun getMessageById(id: Long): Maybe<Message>

    // @formatter:off
    @Query("""
        SELECT COUNT(*) 
        FROM messages 
        WHERE status IN (10, 20) 
          AND read != 1""") // @formatter:on
    /**
     * Unread counts here take status 10 or 20 only, a narrower filter than ChatRoomDao's, which
     * also takes 12.
     */
    fun getCountOfUnreadMessages(): Int

    // @formatter:off
    @Query("""
        SELECT COUNT(*) 
        FROM messages 
        WHERE status IN (10, 20) 
          AND read != 1
          AND chatId = :conversationId""") // @formatter:on
    fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int

    // @formatter:off
    @Query("""
        SELECT * 
        FROM messages 
        WHERE chatId = :conversationId 
          AND status NOT IN (1, 20) 
        ORDER BY modificationTime DESC 
        LIMIT 1
        """)  // @formatter:on
    /**
     * Skips status 1 and 20 and returns the newest by modificationTime, or null when no message
     * qualifies.
     */
    fun getLastMessageForConversation(conversationId: Long): Message?

    // @formatter:off
    @Query("""SELECT COUNT(*) 
    FROM messages 
    WHERE messages.chatId = (SELECT rooms.id
                             FROM rooms
                             WHERE rooms.chatKey = :chatKey
                             ORDER BY rooms.id DESC
                             LIMIT 1) 
      AND messages.read IN (:readState)
          """)  // @formatter:on
    /**
     * The subquery takes the highest room id with this chatKey. If no room matches, it yields
     * NULL, nothing equals NULL, and the count is 0. The Flowable emits again when rooms or
     * messages change.
     */
    fun getFlowableMessageCountBy(chatKey: String, readState: List<Int>): Flowable<Int>

    // @formatter:off
    @Query("""SELECT COUNT(DISTINCT(rooms.id))         
    FROM rooms
    JOIN messages ON rooms.id = messages.chatId
    WHERE rooms.type = :chatType 
      AND messages.read IN (:readStates)
          """)  // @formatter:on
    /**
     * The join gives one row per message, so DISTINCT is needed. For example, a room with three
     * matching messages plus a room with one counts as 2.
     */
    fun getThreadCountBy(chatType: Int, readStates: List<Int>): Flowable<Int>

    @Query("SELECT * FROM messages WHERE id IN (:messageIds)")
    fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>>

    /**
     * Newest first; offset 20 with limit 20 returns the 21st to 40th newest messages.
     */
    @Query("SELECT * FROM messages WHERE chatType = :type AND chatId = :id ORDER BY modificationTime DESC LIMIT :limit OFFSET :offset")
    fun getNMessageWithOffsetForChat(id: Long, type: Int, offset: Int, limit: Int): Single<List<Message>>

    @Query("DELETE FROM messages WHERE chatType = :type AND chatId = :id")
    fun deleteMessagesForChat(id: Long, type: Int): Unit

    @Query("SELECT * FROM messages WHERE chatType = :type AND chatId = :id AND status NOT IN (1, 20) ORDER BY modificationTime DESC LIMIT 1")
    fun getLastMessageForChat(id: Long, type: Int): Maybe<Message>

    /**
     * Like getLastMessageForChat, but it excludes only the single status the caller passes.
     */
    @Query("SELECT * FROM messages WHERE chatType = :type AND chatId = :id AND status != :status ORDER BY modificationTime DESC LIMIT 1")
    fun getLastNotLocalMessageForChatRoom(id: Long, type: Int, status: Int): Maybe<Message>

    /**
     * Excludes only status 20, unlike the queries above, and ignores chatType.
     */
    @Query("SELECT * FROM messages WHERE status != 20 AND chatId = :id ORDER BY modificationTime DESC LIMIT 1")
    fun getLastMessageForRoom(id: Long): Maybe<Message>

    @Query("DELETE FROM messages WHERE chatId = :id")
    fun deleteAllMessagesForRoom(id: Long): Int
}
