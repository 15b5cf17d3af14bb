/*
 * Room data access for the remote_sync_requests table, which queues sync actions against call log
 * rows. Rows are inserted, updated and deleted singly or in lists. Deletes can also target one
 * request id, a call log and action pair, or only rows still pending. Join queries return calllog
 * and sync rows as CallLogSyncReq or CallLogAllSyncReq, and most of them filter by
 * provisioningUser. Reads return RxJava Maybe or Single, while writes run synchronously on the
 * calling thread.
 */
package com.lanvino.common.controller.calllog.db.synctable

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface SyncDao {
    /**
     * Completes empty when no row has this sync_id.
     */
    @Query("SELECT * FROM remote_sync_requests WHERE sync_id = :id")
    operator fun get(id: Long): Maybe<SyncEntity>

    /**
     * Emits an empty list when no row carries this request id.
     */
    @Query("SELECT * FROM remote_sync_requests WHERE request_id = :id")
    fun getByRequestId(id: Long): Single<List<SyncEntity>>


    /**
     * With FAIL, a conflicting row aborts the insert with an exception; otherwise the generated
     * sync_id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun put(entity: SyncEntity): Long

    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun put(entities: List<SyncEntity>): List<Long>


    /**
     * Rows are matched by sync_id, and the count of changed rows is returned.
     */
    @Update
    fun update(entity: SyncEntity): Int

    @Update
    fun update(entities: List<SyncEntity>): Int

    @Delete
    fun delete(entity: SyncEntity)

    @Query("DELETE FROM remote_sync_requests")
    fun deleteAll()

    /**
     * Returns how many rows were removed for that request id.
     */
    @Query("DELETE FROM remote_sync_requests WHERE request_id == :id")
    fun deleteByReqeustId(id: Long): Int

    @Query("DELETE FROM remote_sync_requests WHERE call_log_id = :callLogId AND `action` = :action")
    fun deleteBy(callLogId: Long, action: Action)

    /**
     * Only rows still at request_id -1, the SyncEntity default before a request id is set, are
     * removed.
     */
    @Query("DELETE FROM remote_sync_requests WHERE call_log_id = :callLogId AND `action` = :action AND request_id = -1")
    fun deletePendingBy(callLogId: Long, action: Action): Int


    @Query("DELETE FROM remote_sync_requests WHERE call_log_id IN (:callLogIds) AND `action` = :action AND request_id = -1")
    fun deletePendingBy(callLogIds: List<Long>, action: Action)


    @Query("""
        SELECT * FROM calllog
        INNER JOIN remote_sync_requests
        ON calllog.id = remote_sync_requests.call_log_id
        WHERE remote_sync_requests.call_log_id = :id AND
              remote_sync_requests.`action` = :action AND
              calllog.provisioningUser = :user""")
    /**
     * If several sync rows match, Room emits just the first.
     */
    fun getByActionAndLogId(id: Long, action: Action, user: String): Maybe<CallLogSyncReq>

    @Query("""
        SELECT * FROM calllog
        INNER JOIN remote_sync_requests
        ON calllog.id = remote_sync_requests.call_log_id
        WHERE remote_sync_requests.call_log_id = :id AND
              remote_sync_requests.`action` = :action AND
              calllog.provisioningUser = :user""")
    /**
     * Uses the same query and return type as getByActionAndLogId.
     */
    fun getByActionAndLogIdBlocking(id: Long, action: Action, user: String): Maybe<CallLogSyncReq>

    @Query("SELECT * FROM calllog WHERE calllog.id = :id")
    fun getJoinedByCallLogId(id: Long): Maybe<CallLogAllSyncReq>


    @Query("SELECT * FROM calllog, remote_sync_requests WHERE remote_sync_requests.sync_id = :syncId " +
            "AND calllog.id = :calllogId")
    /**
     * Completes empty if either id matches no row.
     */
    fun getJoinedByCallLogAndSyncId(syncId: Long, calllogId: Long): Maybe<CallLogSyncReq>

    @Query("""
        SELECT * FROM calllog, remote_sync_requests
        WHERE calllog.id = remote_sync_requests.call_log_id AND
              calllog.provisioningUser = :user""")
    /**
     * Gives one element per sync request on the user's call logs, so call logs with no requests
     * are left out.
     */
    fun getAllJoinedItemsBy(user: String): Single<List<CallLogSyncReq>>


}
