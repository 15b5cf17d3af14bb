/*
 * Declares call-log deletions by id, by id list, by call types or all for a user, and deleteRest.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

interface DeleteDao {
    fun delete(id: Long)

    fun delete(ids: List<Long>)

    fun delete(vararg callTypes: CallType, user: String)

    fun deleteAll(user: String)

    fun deleteRest(maxCount: Int, user: String)
}
