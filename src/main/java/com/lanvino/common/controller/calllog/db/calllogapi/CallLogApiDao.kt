package com.lanvino.common.controller.calllog.db.calllogapi

import androidx.room.Dao
import androidx.room.Query
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Flowable

/**
 * Room re-runs each Flowable query and emits again whenever the calllog table changes.
 */
@Dao
interface CallLogApiDao : CallLogBaseDao {
    /**
     * Counts MISSED and VOICE_MAIL rows with no deleted filter, so soft-deleted entries are
     * included.
     */
    @Query("""
        SELECT COUNT(id) FROM calllog
        WHERE (callType = 'MISSED'
        OR callType = 'VOICE_MAIL')
        AND provisioningUser = :user
    """)
    fun getMissedCallCount(user: String): Int

    @Query("""
        SELECT COUNT(id) FROM calllog
        WHERE (callType = 'MISSED'
        OR callType = 'VOICE_MAIL')
        AND provisioningUser = :user""")
    fun missedCallCountChanges(user: String): Flowable<Int>

    /**
     * Ascending date order means LIMIT keeps the oldest matching entries, not the newest.
     */
    @Query("""
        SELECT * FROM calllog
        WHERE provisioningUser = :user
        AND callType = 'MISSED'
        ORDER BY date
        LIMIT :count""")
    fun getAllMissed(user: String, count: Int): List<CallLogEntity>

    /**
     * Every call type except MISSED is returned, including VOICE_MAIL and BLOCKED.
     */
    @Query("""
        SELECT * FROM calllog
        WHERE provisioningUser = :user
        AND NOT callType = 'MISSED'
        ORDER BY date
        LIMIT :count""")
    fun getAllNotMissed(user: String, count: Int): List<CallLogEntity>

    @Query("SELECT COUNT(id) FROM calllog WHERE provisioningUser = :user")
    fun itemsCountChanges(user: String): Flowable<Int>
}
