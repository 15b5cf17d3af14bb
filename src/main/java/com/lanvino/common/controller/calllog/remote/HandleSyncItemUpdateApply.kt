/*
 * Copies an update's sync fields onto a fetched entity, saves it through the fetcher's DAO and
 * returns the same instance.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

internal class HandleSyncItemUpdateApply(private val fetch: HandleSyncItemUpdateFetch, private val update: CallLogItemUpdate): Function<CallLogEntity, CallLogEntity> {
    override fun apply(it: CallLogEntity): CallLogEntity {
        it.syncRevision = update.revision
        it.serverId = update.serverId
        // Stored as unread, so an update marked seen clears the flag.
        it.unread = !update.seen

        fetch.module.baseDao.update(it)

        return it
    }
}
