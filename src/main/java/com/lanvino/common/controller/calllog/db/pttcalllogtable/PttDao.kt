/*
 * Reads and writes ptt_call_log rows, with every query limited to one owner except
 * deleteAllByType. Inserts replace on an id conflict, and @Update and @Delete match rows by
 * primary key. Flowable queries re-emit the whole list whenever Room sees the table change, while
 * getAllByOwnerAndType reads once through a Single.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface PttDao {

    /**
     * An entity whose id matches an existing row overwrites that row; the returned value is the
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entity: PttCallLogEntity): Long

    @Update
    fun update(entity: PttCallLogEntity): Int

    @Delete
    fun delete(entity: PttCallLogEntity)

    @Delete
    fun delete(entities: List<PttCallLogEntity>)

    /**
     * A matching id is not enough; the row must also belong to owner.
     */
    @Query("DELETE FROM ptt_call_log WHERE id = :id AND owner = :owner")
    fun deleteById(id: Long, owner: String)

    @Query("DELETE FROM ptt_call_log WHERE owner = :owner")
    fun deleteAll(owner: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entities: List<PttCallLogEntity>): List<Long>

    @Update
    fun update(entities: List<PttCallLogEntity>): Int

    @Query("""
        SELECT * FROM ptt_call_log
        WHERE owner = :owner AND
              callType = :callType
        ORDER BY createdAt DESC
    """)
    fun changesBy(owner: String, callType: PttCallType): Flowable<List<PttCallLogEntity>>

    /**
     * The literal 'MISSED' matches only because call types are stored by constant name.
     */
    @Query("""
        SELECT COUNT(id)
        FROM ptt_call_log
        WHERE owner = :owner AND
              callType = 'MISSED' AND
              seen = 0""")
    fun countOfUnseenMissedLogs(owner: String): Flowable<Int>

    @Query("SELECT * FROM ptt_call_log WHERE owner = :owner ORDER BY createdAt DESC")
    fun changesBy(owner: String): Flowable<List<PttCallLogEntity>>

    /**
     * Marks rows of every call type, not only missed ones, and returns the number of rows changed.
     */
    @Query("UPDATE ptt_call_log SET seen = 1 WHERE owner = :owner")
    fun markAllAsSeen(owner: String): Int

    /**
     * Not limited to an owner, so it clears this type for all owners.
     */
    @Query("DELETE FROM ptt_call_log WHERE callType = :type")
    fun deleteAllByType(type: PttCallType)

    @Query("""
        SELECT * FROM ptt_call_log
        WHERE owner = :owner AND
              callType = :callType
    """)
    /**
     * Returns rows in no set order, unlike changesBy.
     */
    fun getAllByOwnerAndType(owner: String, callType: PttCallType): Single<List<PttCallLogEntity>>
}
