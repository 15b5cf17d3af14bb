/*
 * Sorts favorite/contact pairs for display by comparing only the contact half through the name
 * formatter's sorting text.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem

/** Orders favourites by their contact's sorting name, case ignored. */
class ContactNameComparator(private val formatter: ContactNameFormatter) : Comparator<Pair<FavoriteDataItem, Contact>> {
    /**
     * The FavoriteDataItem halves are never read, so two favorites of the same contact compare as
     * 0; "alice" against "Bob" gives a negative result.
     */
    override fun compare(a: Pair<FavoriteDataItem, Contact>, b: Pair<FavoriteDataItem, Contact>): Int =
        String.CASE_INSENSITIVE_ORDER.compare(
            formatter.formatNameForSorting(a.second).toString(),
            formatter.formatNameForSorting(b.second).toString()
        )
}
