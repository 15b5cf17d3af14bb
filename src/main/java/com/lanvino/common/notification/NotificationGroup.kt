/*
 * String keys naming the notification groups for SMS, instant messages and chat rooms.
 */
package com.lanvino.common.notification

object NotificationGroup {
    const val NOTIFICATION_GROUP_SMS: String = "NOTIFICATION_GROUP_SMS"


    const val NOTIFICATION_GROUP_IM: String = "NOTIFICATION_GROUP_IM"


    const val NOTIFICATION_GROUP_CHAT_ROOM: String = "NOTIFICATION_GROUP_CHAT_ROOM"
}
