/*
 * Mapper extracting the server id from a call log entity as a Long.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

object SeenServerId: Function<CallLogEntity, Long> {
    override fun apply(it: CallLogEntity): Long {
        return it.serverId
    }
}
