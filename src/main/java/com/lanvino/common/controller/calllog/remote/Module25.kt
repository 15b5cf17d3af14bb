/*
 * Finds the local call log entry whose client id and owner match the update, copies the server
 * revision, server id and inverted seen flag onto it, then writes it back.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.Maybe
import io.reactivex.functions.Function

/** Stores the server's sync data on the matching local call log entry. */
internal class Module25(private val module: Module) : Function<CallLogItemUpdate, Maybe<CallLogEntity>> {

    override fun apply(call_log_update: CallLogItemUpdate): Maybe<CallLogEntity> = with(module) {
        // When no entry matches, the Maybe completes empty, so map never runs and no update is
        // written.
        baseDao.get(call_log_update.clientId, settings.owner).map { call_log_entity ->
            call_log_entity.apply {
                syncRevision = call_log_update.revision
                serverId = call_log_update.serverId
                unread = !call_log_update.seen
            }.also { baseDao.update(it) }
        }
    }
}
