/*
 * Builds NotificationVM from the application (passed as mAppContext), rxSettings, the notification
 * manager, Mwi and the locale observable's getStringObservable. NotificationVMShutdown is
 * registered to destroy it.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationVM

internal object NotificationVMProvider : () -> NotificationVM {
    override fun invoke() = with(BriaGraph) {
        NotificationVM(
            mAppContext = application,
            rxSettings = rxSettings,
            notificationManager = notificationManager,
            mwi = mwi,
            getString = localeChangedObservable.getStringObservable,
        ).registerForShutdown(NotificationVMShutdown)
    }
}
