/*
 * Notification action with the same behavior as ConfigurePttServiceCloseAction: it forwards to the
 * dialog's closeDialogRequested callback.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.ICloseDialog
import com.lanvino.common.util.INotificationAction

object ConfigurePttServiceCloseAction2 : INotificationAction<ICloseDialog> {
    override fun execute(dialog: ICloseDialog) {
        dialog.closeDialogRequested()
    }

}
