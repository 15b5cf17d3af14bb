package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallReminders

internal object CallRemindersShutdown : (CallReminders) -> Unit {
    /**
     * Releases the CallReminders through shutdown() at graph shutdown.
     */
    override fun invoke(it: CallReminders) = it.shutdown()
}
