package com.lanvino.common.controller.contacts.genband

import android.content.Context
import android.graphics.drawable.Drawable
import com.lanvino.common.controller.presence.IPresenceMatcher

/**
 * Matches friend list items (by their unique identifier) to the presence the Genband module holds
 * for that friend. Nothing is known without a module.
 */
class FriendPresenceMatcher(private val context: Context, private val genbandContactModule: GenbandContactModule?) : IPresenceMatcher {
    override fun getPresenceResources(uniqueIdentifier: String?): Pair<Drawable?, String?> {
        if (uniqueIdentifier.isNullOrEmpty()) return Pair(null, null)
        val presence = genbandContactModule?.getFriendContactByFriendKey(uniqueIdentifier)?.presence
            ?: return Pair(null, null)
        return Pair(presence.status.getIcon(context), presence.getPresenceNote(context))
    }
}
