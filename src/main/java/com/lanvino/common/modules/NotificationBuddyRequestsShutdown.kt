/*
 * Shutdown action that calls destroy() on the NotificationBuddyRequest built by
 * NotificationBuddyRequestsProvider.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationBuddyRequest

internal object NotificationBuddyRequestsShutdown : (NotificationBuddyRequest) -> Unit {
    override fun invoke(it: NotificationBuddyRequest) = it.destroy()
}
