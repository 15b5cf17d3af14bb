/*
 * Builds NotificationPtt from the application, the settings passed as ISettingsReader<ESetting>,
 * and the graph's NotificationManagerCompat. No shutdown action is registered for it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.notification.NotificationPtt

internal object NotificationPttProvider : () -> NotificationPtt {
    override fun invoke() = with(BriaGraph) {
        NotificationPtt(
            application = application,
            settings = settings as ISettingsReader<ESetting>,
            notificationManager = notificationManager,
        )
    }
}
