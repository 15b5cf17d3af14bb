/*
 * Maps a call log entity to its server id, discarding every other field of the entity.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Function

internal object ModuleDeleteUpdates2 : Function<CallLogEntity, Long> {
    override fun apply(it: CallLogEntity): Long = it.serverId
}
