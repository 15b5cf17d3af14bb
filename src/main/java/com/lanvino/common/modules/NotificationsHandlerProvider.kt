package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.notification.NotificationsHandler

internal object NotificationsHandlerProvider : () -> NotificationsHandler {
    override fun invoke() = with(BriaGraph) {
        // The controller events come from ControllerObservable rather than BriaGraph. brandColors()
        // is called once, when the handler is built. NotificationsHandler is a Java class, so the
        // arguments go by position.
        NotificationsHandler(
            application,
            accounts,
            ControllerObservable.observable,
            notificationManager,
            ownPresenceManager,
            ownPresenceRepository,
            chatApi,
            imData,
            localeChangedObservable,
            brandColors(),
        ).registerForShutdown(shutdown = NotificationsHandlerShutdown)
    }
}
