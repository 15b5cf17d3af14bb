/*
 * Integer notification ids. Per-type ids are enum ordinals, which are never negative, so the fixed
 * negative ids below cannot collide with them.
 */
package com.lanvino.common.notification

import com.lanvino.common.controller.notifications.NotificationParams

object NotificationId {
    /**
     * This is the hash of a fixed string, so the value is the same on every run.
     */
    private val SERVICE_NOTIFICATION_ID = "SERVICE_NOTIFICATION_ID".hashCode()

    val voiceMail: Int
        get() = NotificationParams.ENotificationType.VoiceMail.ordinal
    val buddyRequest: Int
        get() = NotificationParams.ENotificationType.XmppSubscRequest.ordinal


    const val REPLY_STATUS_ID = -2
    const val GROUP_SUMMARY_ID_IM = -1
    const val GROUP_SUMMARY_ID_SMS = -3
    const val GROUP_SUMMARY_ID_CHAT_ROOM = -4
    val sERVICE_NOTIFICATION_ID: Int
        get() = SERVICE_NOTIFICATION_ID
}
