package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.ContactsSortBy

/**
 * Orders buddies by the name part the lists sort by (first or last name, then the other), with
 * the display name and address breaking ties; case is ignored and null buddies go last.
 */
class BuddyComparator(private val sortBy: ContactsSortBy) : Comparator<Buddy?> {

    override fun compare(a: Buddy?, b: Buddy?): Int {
        if (a == null || b == null) return if (a == null) (if (b == null) 0 else 1) else -1
        val ci = String.CASE_INSENSITIVE_ORDER
        return ci.compare(primaryName(a), primaryName(b)).takeIf { it != 0 }
            ?: ci.compare(secondaryName(a), secondaryName(b)).takeIf { it != 0 }
            ?: ci.compare(a.displayName ?: "", b.displayName ?: "").takeIf { it != 0 }
            ?: ci.compare(a.imAddress ?: "", b.imAddress ?: "")
    }

    private fun primaryName(buddy: Buddy): String = nameOrDisplay(
        if (sortBy == ContactsSortBy.FirstName) buddy.firstName else buddy.lastName, buddy)

    private fun secondaryName(buddy: Buddy): String =
        (if (sortBy == ContactsSortBy.FirstName) buddy.lastName else buddy.firstName) ?: ""

    /** A buddy without the sorted-by name sorts under its display name. */
    private fun nameOrDisplay(name: String?, buddy: Buddy): String =
        if (name.isNullOrBlank()) (buddy.displayName ?: "") else name
}
