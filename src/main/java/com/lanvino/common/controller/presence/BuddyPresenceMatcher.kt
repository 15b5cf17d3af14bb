package com.lanvino.common.controller.presence

import android.content.Context
import android.graphics.drawable.Drawable
import com.lanvino.common.controller.contacts.buddy.Buddies

/**
 * Matches buddy list items to the presence of the buddy with the same key.
 */
class BuddyPresenceMatcher(private val context: Context, private val buddies: Buddies) : IPresenceMatcher {
    override fun getPresenceResources(uniqueIdentifier: String?): Pair<Drawable?, String?> {
        if (uniqueIdentifier.isNullOrEmpty()) return Pair(null, null)
        val presence = buddies.getBuddyByNewKey(uniqueIdentifier)?.presence ?: return Pair(null, null)
        return Pair(presence.status.getIcon(context), presence.getPresenceNote(context))
    }
}
