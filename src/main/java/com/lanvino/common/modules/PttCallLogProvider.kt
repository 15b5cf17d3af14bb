/*
 * Builds a PttCallLog over the call log database, with the settings and RxSettingsOwner from
 * BriaGraph. Each invoke creates a new instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.CallLogDatabase

/**
 * Produces [PttCallLog]
 */
internal object PttCallLogProvider : () -> PttCallLog {
    override fun invoke() = PttCallLog(
        CallLogDatabase.get(BriaGraph.application),
        BriaGraph.settings,
        BriaGraph.rxSettingsOwner
    )
}
