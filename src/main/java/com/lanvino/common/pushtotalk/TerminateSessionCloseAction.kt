/*
 * Notification action that closes the dialog through closeDialogRequested, the same call both
 * ConfigurePttService close actions make.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.ICloseDialog
import com.lanvino.common.util.INotificationAction

object TerminateSessionCloseAction : INotificationAction<ICloseDialog> {
    override fun execute(dialog: ICloseDialog) {
        dialog.closeDialogRequested()
    }
}
