/*
 * Notification action that forwards to the target's showCallHeadRequested callback.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.IShowCallHead
import com.lanvino.common.util.INotificationAction

object ShowCallHeadAction : INotificationAction<IShowCallHead> {
    override fun execute(head: IShowCallHead) {
        head.showCallHeadRequested()
    }
}
