package com.lanvino.common.notification

/**
 * Holds string tags for notifications; the status uses only an integer id.
 */
object NotificationTag {
    /**
     * Tag used for Push To Talk.
     */
    const val PTT = "PTT"
}
