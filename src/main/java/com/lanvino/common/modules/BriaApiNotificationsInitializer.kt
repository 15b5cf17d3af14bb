/*
 * Builds a new NotificationBriaApi from BriaGraph's application, notification manager and settings
 * on every invoke.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationBriaApi

internal object BriaApiNotificationsInitializer : () -> NotificationBriaApi {

    override fun invoke(): NotificationBriaApi =

        NotificationBriaApi(BriaGraph.application, BriaGraph.notificationManager, BriaGraph.settings)
}
