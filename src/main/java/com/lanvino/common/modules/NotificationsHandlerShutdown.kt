package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationsHandler

internal object NotificationsHandlerShutdown : (NotificationsHandler) -> Unit {
    /**
     * Releases the NotificationsHandler through destroy() at graph shutdown.
     */
    override fun invoke(it: NotificationsHandler) = it.destroy()
}
