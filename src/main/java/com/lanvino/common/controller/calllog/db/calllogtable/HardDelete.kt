/*
 * Removes calllog rows outright under the DeleteDao contract. Rows can be matched by local id,
 * server id, call type or provisioning user, and a user's history can be trimmed to its newest
 * rows.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.Dao
import androidx.room.Query

@Dao
interface HardDelete: DeleteDao {
    @Query("DELETE FROM calllog WHERE id = :id")
    override fun delete(id: Long)

    @Query("DELETE FROM calllog WHERE id IN (:ids)")
    override fun delete(ids: List<Long>)

    @Query(
        "DELETE FROM calllog"
            + " WHERE callType IN (:callTypes)"
            + " AND (:user IS NULL OR provisioningUser IS :user)"
    )
    override fun delete(vararg callTypes: CallType, user: String)

    @Query(
        "DELETE FROM calllog"
            + " WHERE (:user IS NULL OR provisioningUser IS :user)"
    )
    override fun deleteAll(user: String)

    /**
     * Matches on serverId, not on the local id used by delete.
     */
    @Query("DELETE FROM calllog WHERE serverId = :id")
    fun deleteByServerId(id: Long)

    @Query("DELETE FROM calllog WHERE serverId IN (:ids)")
    fun deleteByServerIds(ids: List<Long>)

    /**
     * The kept set is the newest maxCount rows of user alone. Only rows of
     * user outside that set are removed.
     */
    @Query(
        value = "DELETE FROM calllog WHERE id NOT IN"
            + " (SELECT id FROM calllog WHERE provisioningUser = :user ORDER BY date DESC LIMIT :maxCount)"
            + " AND provisioningUser = :user"
    )
    /**
     * With maxCount 3 and five rows for a user, the two oldest by date are removed; maxCount 0
     * removes all of that user's rows.
     */
    override fun deleteRest(maxCount: Int, user: String)
}
