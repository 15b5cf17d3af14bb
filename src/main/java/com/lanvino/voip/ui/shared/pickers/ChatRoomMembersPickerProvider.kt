/*
 * Builds the list of XMPP buddies for the chat room picker. provideFullDataSet reads the current
 * availability and the excluded ids, then sorts with the comparator. provideFilteredDataSet
 * narrows that list by the query. Both setters call refilter so a change shows at once. The fields
 * are volatile so the set-building code reads their latest values.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher

/**
 * The XMPP buddies that can be added to a chat room: sorted, filtered by availability and by the
 * query (names and IM address), leaving out the room's members.
 */
class ChatRoomMembersPickerProvider(
    private val xmppBuddies: XmppBuddies,
    private val buddyComparator: BuddyComparator
) : AbstractFilterableListDataProvider<Buddy>() {

    /**
     * Holds lowercased unique identifiers only; see setAlreadyPresentBuddyIds.
     */
    @Volatile
    private var alreadyPresentBuddyIds: Set<String> = emptySet()

    @Volatile
    var onlineStatus: BuddyAvailability = BuddyAvailability.All
        set(value) {
            field = value
            refilter()
        }

    fun setAlreadyPresentBuddyIds(ids: Set<String>) {
        // Lowercasing here and in provideFullDataSet makes the exclusion case-insensitive: an id
        // "Alice@Host" leaves out a buddy "alice@host".
        alreadyPresentBuddyIds = ids.map { it.lowercase() }.toSet()
        refilter()
    }

    override fun provideFullDataSet(): List<Buddy> {
        // Both fields are copied into locals, so one pass uses a single consistent pair even if a
        // setter runs meanwhile.
        val status = onlineStatus
        val present = alreadyPresentBuddyIds
        return xmppBuddies.allBuddies
            .filter { status.accept(it) && it.uniqueIdentifier.lowercase() !in present }
            .sortedWith(buddyComparator)
    }

    override fun provideFilteredDataSet(fullDataSet: List<Buddy>, query: String): List<Buddy> {
        val matcher = FilterQueryMatcher(query)
        return fullDataSet.filter {
            // Null name parts and a null address are matched as empty strings.
            matcher.isMatch(it.displayName ?: "", it.firstName ?: "", it.lastName ?: "", it.imAddress ?: "")
        }
    }
}
