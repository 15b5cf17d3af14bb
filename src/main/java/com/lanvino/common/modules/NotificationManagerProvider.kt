/*
 * Wraps the application context in a NotificationManagerCompat through
 * NotificationManagerCompat.from and registers no shutdown action.
 */
package com.lanvino.common.modules

import androidx.core.app.NotificationManagerCompat

internal object NotificationManagerProvider : () -> NotificationManagerCompat {
    override fun invoke() = NotificationManagerCompat.from(BriaGraph.application)
}
