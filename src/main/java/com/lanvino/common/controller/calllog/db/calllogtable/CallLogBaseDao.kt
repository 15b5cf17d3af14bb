package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Base Data Access Object for Call Logs. Include common requests.
 */
@Dao
interface CallLogBaseDao {
    /**
     * A row matches only when deleted equals includeDeleted, so 1 returns deleted rows only. IS
     * compares like = but also matches NULL.
     */
    @Query("""
        SELECT * FROM calllog
        WHERE id IS :id AND (:user IS NULL OR provisioningUser IS :user) AND deleted = :includeDeleted""")
    fun get(id: Long, user: String, includeDeleted: Int = 0): Maybe<CallLogEntity>

    @Query("""
        SELECT * FROM calllog
        WHERE id IS :id AND (:user IS NULL OR provisioningUser IS :user) AND deleted = :includeDeleted""")
    fun getBlocking(id: Long, user: String, includeDeleted: Int = 0): CallLogEntity?


    @Query("""
        SELECT * FROM calllog
        WHERE unread = 1 AND callType = 'MISSED'
                         AND (:user IS NULL OR provisioningUser IS :user)
                         AND deleted = 0""")
    fun countUnreadMissedCallsChanges(user: String): Flowable<List<CallLogEntity>>

    @Query("""
        SELECT COUNT(id)
        FROM calllog
        WHERE unread = 1 AND (callType = 'MISSED' OR callType = 'BLOCKED')
                         AND (:user IS NULL OR provisioningUser IS :user)
                         AND deleted = 0""")
    fun countOfUnreadMissedCallsChanges(user : String): Flowable<Int>

    @Query("SELECT * FROM calllog WHERE id IS :id")
    fun getById(id: Long): CallLogEntity?

    @Query("""
        SELECT * FROM calllog
        WHERE (:user IS NULL OR provisioningUser IS :user) AND deleted = :includeDeleted
        ORDER BY date DESC""")
    fun getAll(user: String, includeDeleted: Int = 0): Single<List<CallLogEntity>>

    @Query("""
        SELECT * FROM calllog
        WHERE (:user IS NULL OR provisioningUser IS :user) AND deleted = 0
        ORDER BY date DESC""")
    fun callLogChanges(user: String): Flowable<List<CallLogEntity>>

    @Query("""
        SELECT COUNT(id)
        FROM calllog
        WHERE :user IS NULL OR provisioningUser IS :user AND deleted = 0""")
    fun getCount(user: String): Single<Int>

    /**
     * DESC with LIMIT 1 picks the newest entry of that type. Maybe completes empty when none
     * exists.
     */
    @Query("""
        SELECT * FROM calllog
        WHERE (callType IS :callType AND provisioningUser IS :user) AND deleted = 0
        ORDER BY date DESC LIMIT 1""")
    fun getLast(callType: CallType, user: String): Maybe<CallLogEntity>

    @Query("""
        SELECT * FROM calllog
        WHERE callType IN (:types) AND provisioningUser = :user AND deleted = 0""")
    fun getAllByCallTypes(types: Array<CallType>, user: String): Single<List<CallLogEntity>>

    /**
     * Has no deleted filter, so soft-deleted rows are cleared as well.
     */
    @Query("""
        UPDATE calllog
        SET unread = 0
        WHERE unread = 1 AND (:user IS NULL OR provisioningUser IS :user)""")
    fun markAllRead(user: String)

    @Query("""
        SELECT * FROM calllog
        WHERE unread = 1 AND deleted = 0 AND provisioningUser = :user""")
    fun getAllUnread(user: String): Single<List<CallLogEntity>>

    @Query("""
        SELECT * FROM calllog
        WHERE serverId IS :serverId AND (:user IS NULL OR provisioningUser IS :user)""")
    fun getByServerId(serverId: Long, user: String): Maybe<List<CallLogEntity>>


    /**
     * REPLACE deletes a conflicting row and inserts the new one. Returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entity: CallLogEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entities: List<CallLogEntity>): List<Long>

    /**
     * Returns how many rows were updated. 0 means no row had a matching primary key.
     */
    @Update
    fun update(entity: CallLogEntity): Int

    @Update
    fun update(entities: List<CallLogEntity>): Int
}
