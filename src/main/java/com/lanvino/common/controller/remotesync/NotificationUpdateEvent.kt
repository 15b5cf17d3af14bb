/*
 * Carries a typed list of sync items for a notification update.
 */
package com.lanvino.common.controller.remotesync

class NotificationUpdateEvent <T: SyncItem>(items: List<T>) {
    val items: List<T> = items
}
