/*
 * Declares Room reads and writes on the Conversations table. The reads look a conversation up by
 * id, account, participants, or remote key with type, or list the conversations of two given chat
 * types, newest modTime first.
 */
package com.lanvino.common.controller.im.storiodb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

@Dao
interface ImConversationDao {
    @Query(
        """
        SELECT * 
        FROM Conversations
        """
    )
    fun getAll(): List<ImConversationData>

    @Query(
        """
        SELECT * 
        FROM Conversations 
        WHERE type IN (:chatTypeId1, :chatTypeId2) 
        ORDER BY modTime DESC  
        """
    )
    /**
     * Both ids are matched with IN, so passing the same id twice limits the list to one type.
     */
    fun getAllSmsConversationsByModTime(chatTypeId1: Int, chatTypeId2: Int): List<ImConversationData>

    @Query(
        """
        SELECT * 
        FROM Conversations 
        WHERE type IN (:chatTypeId1, :chatTypeId2) 
        ORDER BY modTime DESC  
        """
    )
    fun getAllImConversationsByModTime(chatTypeId1: Int, chatTypeId2: Int): List<ImConversationData>

    @Query(
        """
        SELECT * 
        FROM Conversations 
        WHERE accountId = :accountId
        """
    )
    fun getConversationsByAccount(accountId: String): List<ImConversationData>

    @Query(
        """
        SELECT * 
        FROM Conversations 
        WHERE remoteKey = :remoteKey 
          AND type = :sessionType
        """
    )
    /**
     * Returns null when no row matches; when several rows match, Room returns the first row the
     * cursor yields.
     */
    fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData?

    @Query(
        """
        SELECT * FROM 
        Conversations 
        WHERE _id IS :id"""
    )
    fun getById(id: Long): ImConversationData?

    @Query(
        """
        SELECT * 
        FROM Conversations 
        WHERE participants = :participants
        """
    )
    /**
     * Participants must match the stored string exactly; SmsApi.sendMessage finds conversations
     * this way by participant key.
     */
    fun getConversationByParticipants(participants: String): ImConversationData?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(imConversationData: ImConversationData): Long

    /**
     * Returns the number of rows changed, matched by primary key, so 0 means no row with that _id
     * existed.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(item: ImConversationData): Int

    @Delete
    fun delete(item: ImConversationData): Int
}
