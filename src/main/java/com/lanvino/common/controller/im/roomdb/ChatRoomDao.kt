/*
 * Room data access for chat rooms, plus unread and pending-message lookups on the messages table
 * keyed by room id. Single and Flowable returns go through RxJava, and each Flowable emits again
 * whenever a table it reads changes. Calls with plain or nullable returns block on the caller's
 * thread.
 */
package com.lanvino.common.controller.im.roomdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message

import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface ChatRoomDao {

    /**
     * Newest first by modTime, the value that updateChatTime sets.
     */
    @Query("\n        SELECT * \n        FROM rooms \n        WHERE type IN (:roomTypes)\n        ORDER BY modTime \n        DESC")
    fun getAllRooms(roomTypes: List<Int>) : Single<List<ChatRoom>>

    /**
     * Returns null when no room has this id.
     */
    @Query("SELECT * FROM rooms WHERE id IS :id")
    fun getRoom(id: Long): ChatRoom?

    @Query("\n        SELECT * \n        FROM rooms \n        WHERE name = :name")
    fun getRoomsByName(name: String) : Flowable<List<ChatRoom>>

    @Query("SELECT * FROM rooms WHERE chatKey IS :key")
    fun getRoomByRoomKey(key: String): ChatRoom?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRoom(chatRoom: ChatRoom): Long

    @Update
    fun updateChatRoom(chatRoom: ChatRoom)

    @Delete
    fun deleteRoom(room: ChatRoom) : Int

    /**
     * Unread here means read is not 1 and status is 10, 12 or 20. The two queries below use the
     * same filter, so the count and the lists agree.
     */
    @Query("SELECT COUNT(status) FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = :id")
    fun getNumberOfUnreadMessagesForChatRoom(id: Long): Single<Int>

    @Query("SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1 AND chatId = :id")
    fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>>

    @Query("SELECT * FROM messages WHERE status IN (10, 12, 20) AND read != 1")
    fun getUnreadMessagesAllChatRooms(): Single<List<Message>>

    /**
     * Oldest first, and limited to chatType -10, the column default added by MIGRATION_1_2.
     */
    @Query("SELECT * FROM messages WHERE status = 1 AND chatId = :id AND chatType = -10 ORDER BY modificationTime ASC")
    fun getMessagesForChatRoomWithPendingStatus(id: Long): Single<List<Message>>

    @Query("SELECT * FROM messages WHERE status IN (10, 20) AND chatType = -10 AND read = 0")
    fun getUnreadNotSwipedMessagesForChatRooms(): Single<List<Message>>

    @Query("""
SELECT * 
FROM messages 
WHERE status IN (10, 20) 
  AND chatType = :groupChatType 
  AND read = 0""")
    fun getUnreadNotSwipedGroupChatMessages(groupChatType: ChatType): List<Message>

    @Query("""
        SELECT 1
        FROM rooms
        UNION SELECT 1
        LIMIT 1""")
    /**
     * The UNION SELECT 1 yields a row even when rooms is empty, and LIMIT 1 keeps it to one row.
     * The Flowable therefore emits 1 on subscribe and again after every change to rooms; only the
     * timing of each emission carries meaning.
     */
    fun trackAllRoomChanges(): Flowable<Int>

    @Query("UPDATE rooms SET modTime = :time WHERE id = :chatId")
    fun updateChatTime(time: Long, chatId: Long)

    @Query("""
        SELECT COUNT(*) 
        FROM rooms 
        WHERE id = :id""")
    /**
     * Emits 0 or 1, since id is the primary key, and emits again after each change to rooms.
     */
    fun getRoomExistsFlowable(id: Long): Flowable<Int>
}
