package com.lanvino.common.controller.presence

import android.content.Context
import android.graphics.drawable.Drawable
import com.lanvino.common.controller.contacts.buddy.SipBuddies

/**
 * Matches phone contacts (by contact id) to the presence of the SIP buddy made from them.
 */
class ContactPresenceMatcher(private val context: Context, private val sipBuddies: SipBuddies) : IPresenceMatcher {
    override fun getPresenceResources(uniqueIdentifier: String?): Pair<Drawable?, String?> {
        if (uniqueIdentifier.isNullOrEmpty()) return Pair(null, null)
        val buddy = sipBuddies.getSipBuddyByContactId(uniqueIdentifier)
        if (!buddy.hasValue) return Pair(null, null)
        val presence = buddy.value.presence ?: return Pair(null, null)
        return Pair(presence.status.getIcon(context), presence.getPresenceNote(context))
    }
}
