/*
 * Implements DeleteDao by setting the deleted flag, so matched rows stay in calllog; only
 * deleteRest physically removes rows.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.Dao
import androidx.room.Query

@Dao
interface SoftDelete: DeleteDao {
    @Query("UPDATE calllog SET deleted = 1 WHERE id == :id")
    override fun delete(id: Long)

    @Query("UPDATE calllog SET deleted = 1 WHERE id IN (:ids)")
    override fun delete(ids: List<Long>)

    @Query(
        "UPDATE calllog SET deleted = 1"
            + " WHERE callType IN (:callTypes)"
            + " AND (:user IS NULL OR provisioningUser IS :user)"
    )
    override fun delete(vararg callTypes: CallType, user: String)

    @Query(
        "UPDATE calllog SET deleted = 1"
            + " WHERE (:user IS NULL OR provisioningUser IS :user)"
    )
    override fun deleteAll(user: String)

    /**
     * The kept set skips flagged rows, so each flagged row of user goes too: with five rows, two
     * of them flagged, and maxCount 2, three rows are removed.
     */
    @Query(
        value = "DELETE FROM calllog WHERE id NOT IN"
            + " (SELECT id FROM calllog WHERE deleted = 0 AND provisioningUser = :user ORDER BY date DESC LIMIT :maxCount)"
            + " AND provisioningUser = :user"
    )
    override fun deleteRest(maxCount: Int, user: String)
}
