/*
 * Builds the NotificationBuddyRequest from graph services: the application, settings passed as
 * ISettingsReader<ESetting>, rxSettings, the notification manager and buddyRequests. Its getString
 * comes from the locale observable's getStringObservable. NotificationBuddyRequestsShutdown is
 * registered to destroy it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.notification.NotificationBuddyRequest

internal object NotificationBuddyRequestsProvider : () -> NotificationBuddyRequest {
    override fun invoke() = with(BriaGraph) {
        NotificationBuddyRequest(
            application = application,
            settings = settings as ISettingsReader<ESetting>,
            rxSettings = rxSettings,
            notificationManager = notificationManager,
            buddyRequests = buddyRequests,
            getString = localeChangedObservable.getStringObservable,
        ).registerForShutdown(NotificationBuddyRequestsShutdown)
    }
}
