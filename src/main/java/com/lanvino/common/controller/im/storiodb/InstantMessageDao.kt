/*
 * Room data-access interface for the Messages table, with some queries joined to Conversations.
 * Callers pass status, deleted and swiped flags as plain ints and int arrays, so each query
 * filters on whatever codes the caller supplies; this interface defines none of them. Methods that
 * return plain values run synchronously on the calling thread. The Single methods run their query
 * when subscribed, and the Flowable count re-emits whenever Room sees Messages or Conversations
 * change. Inserts use REPLACE, so inserting a row whose primary key already exists replaces that
 * row.
 */
package com.lanvino.common.controller.im.storiodb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface InstantMessageDao {

    /**
     * Returns the row id of the new row; with REPLACE, an existing row with the same key is
     * removed first, so a key conflict does not fail the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: InstantMessageData): Long

    /**
     * Returns one row id per item, in input order; an empty list inserts nothing and returns an
     * empty list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: List<InstantMessageData>): List<Long>

    /**
     * Matches the row by primary key and returns how many rows changed, 0 if the row is absent;
     * update never inserts a missing row.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(item: InstantMessageData): Int

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(item: List<InstantMessageData>): Int

    /**
     * Matches by primary key and returns the count removed, 0 when the row is already gone.
     */
    @Delete
    fun delete(item: InstantMessageData): Int

    @Delete
    fun delete(items: List<InstantMessageData>): Int

    @Query(
            """
        SELECT * 
        FROM Messages 
        WHERE _id = :id
        """
    )
    /**
     * Null when no row has this _id.
     */
    fun getById(id: Long): InstantMessageData?

    @Query(
            """
        SELECT *
        FROM Messages
        WHERE serverId = :serverId
    """
    )
    /**
     * If several rows share a serverId, Room maps the first row SQLite returns, since no ordering
     * is set.
     */
    fun getMessageByServerId(serverId: Long): InstantMessageData?

    @Query(
            """
        SELECT * 
        FROM Messages
        WHERE status IN (:statuses)
        """
    )
    /**
     * Returns every message whose status is any of the listed codes, across all conversations and
     * including rows flagged deleted.
     */
    fun getUnfinishedFileTransfers(statuses: IntArray): List<InstantMessageData>

    @Query(
            """
        SELECT DISTINCT remoteKey
        FROM Conversations
        INNER JOIN Messages ON
          Messages.conversationId=Conversations._id
        WHERE type = :chatType AND status = :status
        """
    )
    /**
     * Returns each remoteKey once for conversations of type chatType that hold at least one
     * message with the given status; DISTINCT collapses a conversation with many matching messages
     * to one entry.
     */
    fun getAllGetAllConversationsWithMessageStatusAndType(status: Int, chatType: Int): List<String>

    @Query(
            """
        SELECT * 
        FROM Messages 
        WHERE externalId = :externalId        
        """
    )
    fun getMessageByExternalId(externalId: String): InstantMessageData?

    @Query(
            """
        SELECT * 
        FROM Messages
        WHERE conversationId = :conversationId
          AND deleted = :deleted          
        ORDER BY time DESC
        LIMIT :quantity
        OFFSET :offset        
        """
    )
    /**
     * Pages newest first: offset 20 with quantity 20 gives the 21st to 40th newest messages, and
     * an offset past the end yields an empty list.
     */
    fun getNMessageWithOffsetForConversation(
            conversationId: Long,
            deleted: Int,
            offset: Int,
            quantity: Int
    ):
            List<InstantMessageData>

    @Query(
            """
        SELECT * 
        FROM Messages
        WHERE conversationId = :conversationId
          AND deleted = :deleted
          AND status != :status
        ORDER BY time DESC  
        """
    )
    /**
     * No LIMIT is set, so all matching rows are sorted newest first and Room maps only the first
     * one. The result is the newest message whose status differs from status, or null.
     */
    fun getLastMessageForConversation(conversationId: Long, deleted: Int, status: Int):
            InstantMessageData?

    @Query(
            """
        SELECT * 
        FROM Messages
        WHERE conversationId = :conversationId
          AND status != :status
        ORDER BY time DESC  
        """
    )
    /**
     * Same as getLastMessageForConversation without the deleted filter, so a deleted message can
     * be returned.
     */
    fun getLastMessageForConversation2(conversationId: Long, status: Int):
            InstantMessageData?

    @Query(
            """
        SELECT *
        FROM Messages
        WHERE conversationId = :conversationId
          AND deleted = 0
          AND NOT syncRev = 0
        ORDER BY time DESC
        """
    )
    /**
     * Newest non-deleted message with a non-zero syncRev, or null if no message in the
     * conversation has one.
     */
    fun getLatestSyncedMessageForConversation(conversationId: Long): InstantMessageData?

    @Query(
            """
        SELECT *
        FROM Messages        
        WHERE conversationId = :conversationId
          AND deleted = :deleted          
        ORDER BY time DESC  
        """
    )
    /**
     * Returns every message with the given deleted flag, newest first; no sync column is checked.
     */
    fun getAllMessagesForConversationIsNotSync(conversationId: Long, deleted: Int):
            List<InstantMessageData>

    @Query(
            """
        SELECT *
        FROM Messages        
        WHERE conversationId = :conversationId
          AND deleted = :deleted
          AND serverId <> :serverId
        ORDER BY time DESC  
        """
    )
    /**
     * Leaves out only messages whose serverId equals the passed value; all others come back newest
     * first.
     */
    fun getAllMessagesForConversationIsSync(
            conversationId: Long,
            deleted: Int,
            serverId: Int
    ):
            List<InstantMessageData>

    @Query(
            """
        SELECT * 
        FROM Messages
        WHERE conversationId = :conversationId
          AND status IN(:statuses)
          AND deleted = :deleted
        ORDER BY time ASC            
        """
    )
    /**
     * Sorted oldest first, unlike the newest-first paging query, so messages come out in time
     * order.
     */
    fun getUnreadMessagesForConversation(
            conversationId: Long,
            statuses: IntArray,
            deleted: Int
    ):
            List<InstantMessageData>

    @Query(
            """
        SELECT *
        FROM Messages        
        WHERE conversationId = :conversationId
          AND status = :status         
        ORDER BY time ASC  
        """
    )
    /**
     * No deleted filter is applied, so deleted messages with this status are included.
     */
    fun getAllMessagesForConversationWithStatus(conversationId: Long, status: Int):
            List<InstantMessageData>

    @Query(
            """
        UPDATE Messages
        SET status = :statusToSet
        WHERE conversationId = :conversationId
          AND status IN (:status1, :status2)
        """
    )
    /**
     * In a single statement, sets statusToSet on rows whose status is currently status1 or
     * status2; rows with any other status keep it.
     */
    fun markMessagesInConversationRead(
            conversationId: Long,
            status1: Int,
            status2: Int,
            statusToSet: Int
    )

    @Query(
            """
        SELECT COUNT(DISTINCT(Conversations._id)) 
        FROM Messages 
        JOIN Conversations ON Messages.conversationId = Conversations._id 
        WHERE Conversations.type IN (:conversationTypes) 
          AND Messages.status IN (:statuses)
        """
    )
    /**
     * Counts conversations, not messages: a conversation with five matching messages adds 1. The
     * deleted flag is not checked.
     */
    fun getFlowableThreadCountBy(conversationTypes: IntArray, statuses: IntArray):
            Flowable<Int>

    @Query(
            """
        SELECT COUNT(Messages._id) 
        FROM Messages 
        JOIN Conversations ON Messages.conversationId = Conversations._id 
        WHERE Conversations.type IN (:conversationTypes) 
          AND Messages.status IN (:statuses)         
          AND Messages.deleted = :deleted
        """
    )
    /**
     * Counts individual messages, so five matching messages in one conversation add 5.
     */
    fun getNumberOfMessages(conversationTypes: IntArray, statuses: IntArray, deleted: Int): Int

    @Query(
            """
        SELECT * 
        FROM Messages 
        WHERE status IN (:statuses)
          AND deleted = :deleted
        ORDER BY time ASC
        """
    )
    /**
     * Emits one list sorted oldest first, which is empty when nothing matches.
     */
    fun getUnreadMessages(statuses: IntArray, deleted: Int): Single<List<InstantMessageData>>

    @Query(
            """
        SELECT *
        FROM Messages 
        WHERE status IN (:statuses)
          AND swiped = :swiped
          AND deleted = :deleted
        ORDER BY time ASC          
        """
    )
    fun getUnreadMessagesNotSwiped(statuses: IntArray, swiped: Int, deleted: Int):
            Single<List<InstantMessageData>>

    @Query(
            """
        SELECT COUNT(*) 
        FROM Messages
        WHERE conversationId = :conversationId
          AND deleted = :deleted
          AND status IN(:statuses)
        """
    )
    fun getNumberOfUnreadMessagesForConversation(
            conversationId: Long,
            statuses: IntArray,
            deleted: Int
    ): Int

    @Query(
            """
        SELECT Messages.* 
        FROM Messages 
        JOIN Conversations ON Messages.conversationId = Conversations._id 
        WHERE Conversations.type IN (:conversationTypes) 
          AND Messages.status IN (:statuses)
          AND Messages.swiped = :swiped 
        ORDER BY time ASC          
        """
    )
    /**
     * Unlike getUnreadMessagesNotSwiped, this restricts by conversation type through the join and
     * does not check the deleted flag.
     */
    fun getUnreadIMsNotSwiped(
            conversationTypes: IntArray,
            statuses: IntArray,
            swiped: Int
    ):
            Single<List<InstantMessageData>>

    @Query(
            """
        DELETE  
        FROM Messages
        WHERE conversationId = :conversationId
        """
    )
    /**
     * Removes the rows outright, whatever their deleted flag.
     */
    fun deleteMessagesForConversation(conversationId: Long)
}
