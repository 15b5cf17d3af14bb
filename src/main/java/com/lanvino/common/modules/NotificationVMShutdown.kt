/*
 * Shutdown action that calls destroy() on a NotificationVM.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationVM

internal object NotificationVMShutdown : (NotificationVM) -> Unit {
    override fun invoke(it: NotificationVM) = it.destroy()
}
