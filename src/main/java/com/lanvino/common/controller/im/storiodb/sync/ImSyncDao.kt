/*
 * Room data-access interface for queued sync requests in sync_requests. A request_id of -1, the
 * SyncRequestEntity default, marks a row that has not yet been given a request id, and the pending
 * queries split rows on that value. Enum arguments are stored and compared by their constant names
 * through the two converters. That is why the conversation query can match the literal 'IM'.
 */
package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ImSyncDao {
    @Query("SELECT * FROM sync_requests WHERE id IN (:ids)")
    fun getAllByIds(ids: List<Long>): List<SyncRequestEntity>

    @Query("SELECT * FROM sync_requests WHERE request_id = :id")
    fun getByRequestId(id: Long): SyncRequestEntity?

    @Query(
            """
        SELECT * FROM sync_requests
        WHERE request_type = :requestType
        AND record_type = :recordType
        AND try_count > 0
        AND NOT request_id = -1
    """
    )
    /**
     * Returns rows of the given types that already hold a request id other than -1 and have a try
     * count above zero.
     */
    fun getAllPendingByType(requestType: RequestType, recordType: RecordType): List<SyncRequestEntity>

    @Query("SELECT * FROM sync_requests WHERE record_id = :recordId AND record_type = :type")
    fun getAllRequestsByRecordId(recordId: Long, type: RecordType): List<SyncRequestEntity>

    @Query(
            """
        SELECT * FROM sync_requests, Messages
        WHERE sync_requests.record_id = Messages._id
        AND Messages.conversationId = :conversationId
        AND sync_requests.record_type = 'IM'
        AND sync_requests.request_id = -1
    """
    )
    /**
     * Joins each IM request that has no request id yet with its message row in the conversation;
     * requests for other record types are left out.
     */
    fun getAllPendingImRequestsByConversation(conversationId: Long): List<ImSyncEntMerge>

    @Query(
            """
        SELECT * FROM sync_requests
        WHERE record_id = :recordId
        AND request_type = :request
        AND record_type = :recordType
        AND request_id = -1
    """
    )
    /**
     * Null when the record has no unassigned request of this type.
     */
    fun getPendingRequest(recordId: Long, request: RequestType, recordType: RecordType):
            SyncRequestEntity?

    @Delete
    fun delete(entity: SyncRequestEntity): Int

    @Delete
    fun delete(entity: List<SyncRequestEntity>): Int

    /**
     * With IGNORE, a primary-key clash inserts nothing and returns -1 instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun add(entity: SyncRequestEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun add(entity: List<SyncRequestEntity>): List<Long>

    @Update
    fun update(entity: SyncRequestEntity): Int

    @Update
    fun update(entity: List<SyncRequestEntity>): Int

    /**
     * Returns how many rows carried this request id.
     */
    @Query("DELETE FROM sync_requests WHERE request_id = :id")
    fun deleteByRequestId(id: Long): Int
}
