/*
 * Builds CallReminders from the application, settings and system services, and registers
 * CallRemindersShutdown as its teardown before returning it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallReminders

internal object CallRemindersProvider :
    Function0<@JvmSuppressWildcards CallReminders> {
    override fun invoke(): CallReminders = BriaGraph.registerForShutdown(
        CallReminders(
            BriaGraph.application,
            BriaGraph.settings,
            BriaGraph.systemServices
        ), CallRemindersShutdown
    )
}
