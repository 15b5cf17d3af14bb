/*
 * Notification action that asks the given dialog to close by calling its closeDialogRequested
 * callback.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.ICloseDialog
import com.lanvino.common.util.INotificationAction

object ConfigurePttServiceCloseAction : INotificationAction<ICloseDialog> {
    override fun execute(dialog: ICloseDialog) {
        dialog.closeDialogRequested()
    }
}
