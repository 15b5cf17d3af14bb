package com.lanvino.common.controller.presence

import android.graphics.drawable.Drawable

/**
 * Finds what a list shows for an item's presence, by the item's unique identifier: the status
 * icon and the presence note. Both are null when nothing is known about the item.
 */
interface IPresenceMatcher {
    fun getPresenceResources(uniqueIdentifier: String?): Pair<Drawable?, String?>
}
