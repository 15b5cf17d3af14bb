package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider

/**
 * Suggests XMPP buddies whose names or IM address match the text typed into the chat room
 * members picker's chips field.
 */
class ChatRoomMembersPickerChipsProvider : IChipsViewDataProvider<Buddy> {

    override fun getSuggestions(text: CharSequence): List<Buddy> {
        if (text.isBlank()) {
            return emptyList()
        }
        val matcher = FilterQueryMatcher(text.toString())
        return BriaGraph.xmppBuddies.allBuddies.filter {
            matcher.isMatch(it.displayName ?: "", it.firstName ?: "", it.lastName ?: "", it.imAddress ?: "")
        }
    }

    override fun getChipLabel(entry: Buddy): CharSequence = entry.displayName ?: ""
}
