package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.notification.NotificationsHandler

internal object NotificationsHandlerProvider : () -> NotificationsHandler {
    override fun invoke() = with(BriaGraph) {
        // controllerEvents comes from ControllerObservable rather than BriaGraph. brandColors() is
        // called once, when the handler is built. Kotlin evaluates named arguments in the order
        // they are written.
        NotificationsHandler(
            context = application,
            accounts = accounts,
            controllerEvents = ControllerObservable.getObservable(),
            notificationManager = notificationManager,
            ownPresenceManager = ownPresenceManager,
            ownPresenceRepository = ownPresenceRepository,
            imApi = chatApi,
            imData = imData,
            localeChangedObservable = localeChangedObservable,
            brandColors = brandColors(),
        ).registerForShutdown(shutdown = NotificationsHandlerShutdown)
    }
}
