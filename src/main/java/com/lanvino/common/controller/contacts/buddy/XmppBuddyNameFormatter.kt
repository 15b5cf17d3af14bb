/*
 * Turns an XmppBuddy into the text shown in the contact list or used as its sort key. Each public
 * method calls the private formatName, which tries three sources in order: a non-blank display
 * name that does not just repeat the vCard given and family names, then a name built from the
 * vCard, then the part of the JID before '@'. The vCard builder in the companion object can bold
 * the name part that matches the sort setting.
 */
package com.lanvino.common.controller.contacts.buddy

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy

class XmppBuddyNameFormatter(
    private val arrangeNamesForDisplay: ContactNamesArrangement,
    private val sortBy: ContactsSortBy,
) {

    fun formatNameForDisplay(xmppBuddy: XmppBuddy): CharSequence {
        return xmppBuddy.formatName(arrangeNamesForDisplay, signifySortOrder = false)
    }

    fun formatNameForDisplayAndSignifySortOrder(xmppBuddy: XmppBuddy): CharSequence {
        return xmppBuddy.formatName(arrangeNamesForDisplay, signifySortOrder = true)
    }

    fun formatNameForSorting(xmppBuddy: XmppBuddy): CharSequence {
        // The sort key's arrangement follows sortBy, not the display arrangement, so sorting by
        // LastName compares "Smith Anna" even when the list shows "Anna Smith".
        val alwaysArrangeNamesInGivenOrder = when (sortBy) {
            ContactsSortBy.FirstName -> ContactNamesArrangement.FirstNameThenLastName
            ContactsSortBy.LastName -> ContactNamesArrangement.LastNameThenFirstName
        }
        return xmppBuddy.formatName(alwaysArrangeNamesInGivenOrder, signifySortOrder = false)
    }

    private fun XmppBuddy.formatName(
        contactNamesArrangement: ContactNamesArrangement,
        signifySortOrder: Boolean,
    ): CharSequence {
        // A display name equal to "Anna Smith" or "Smith Anna" built from the vCard parts is
        // skipped, so the vCard path can rearrange it and bold it.
        displayName?.let {
            if (
                it.isNotBlank()
                && !compoundNameIsDerivedFromVCardFirstAndLastName(
                    compoundName = it,
                    vCard = vCard,
                )
            ) {
                return it
            }
        }

        val shouldBoldFirstName = signifySortOrder && sortBy == ContactsSortBy.FirstName
        val shouldBoldSurname = signifySortOrder && sortBy == ContactsSortBy.LastName

        val formattedName = vCard?.let {
            formatNameFromVCard(
                vCard = it,
                arrangeNames = contactNamesArrangement,
                sortOrderToSignify = when {
                    shouldBoldFirstName -> ContactsSortBy.FirstName
                    shouldBoldSurname -> ContactsSortBy.LastName
                    else -> null
                }
            )
        }
        // A missing vCard, or one whose parts are all null or blank, gives null or blank here, so
        // control falls through to the JID.
        if (!formattedName.isNullOrBlank()) {
            return formattedName
        }

        // For example "user@server" becomes "user"; a JID without '@' is returned whole.
        return key.jid.rawValue
            .split('@')
            .firstOrNull() ?: ""
    }

    companion object {
        private fun compoundNameIsDerivedFromVCardFirstAndLastName(
            compoundName: String,
            vCard: VCard
        ): Boolean {
            // Both orders are checked, joined by exactly one space, so a name with extra spaces or
            // a middle name does not count as derived.
            if (compoundName == "${vCard.givenName} ${vCard.familyName}") return true
            if (compoundName == "${vCard.familyName} ${vCard.givenName}") return true
            return false
        }

        fun formatNameFromVCard(
            vCard: VCard,
            arrangeNames: ContactNamesArrangement,
            sortOrderToSignify: ContactsSortBy?,
        ): CharSequence {
            vCard.formattedName?.let {
                if (
                    it.isNotBlank() &&
                    !compoundNameIsDerivedFromVCardFirstAndLastName(
                        compoundName = it,
                        vCard = vCard,
                    )
                ) {
                    // A formatted name is returned as is, so no bolding applies to it even when
                    // sortOrderToSignify is set.
                    return it
                }
            }

            // Marks the name part the list is sorted by
            fun boldIfNonBlank(s: String?): CharSequence? {
                // Null or blank input is returned unchanged, so the later filters drop it instead
                // of leaving an empty bold span.
                return if (s.isNullOrBlank()) s else SpannableString.valueOf(s)
                    .apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, 0) }
            }

            val shouldBoldFirstName = sortOrderToSignify == ContactsSortBy.FirstName
            val shouldBoldSurname = sortOrderToSignify == ContactsSortBy.LastName

            val first = if (shouldBoldFirstName) boldIfNonBlank(vCard.givenName) else vCard.givenName
            // The middle name is bolded together with the given name when sorting by first name.
            val middle = if (shouldBoldFirstName) boldIfNonBlank(vCard.middleName) else vCard.middleName
            val surname = if (shouldBoldSurname) boldIfNonBlank(vCard.familyName) else vCard.familyName

            return if (arrangeNames == ContactNamesArrangement.FirstNameThenLastName) {
                listOf(first, middle, surname)
            } else {
                // In last-name-first order the middle name follows the given name, as in "Smith
                // Anna Marie".
                listOf(surname, first, middle)
            }.filterNotNull().filter { it.isNotBlank() }.let {
                // Folding into a SpannableStringBuilder keeps the bold spans, which a plain string
                // join would drop. trimEnd then removes the space added after the last part.
                if (sortOrderToSignify != null) {
                    it.fold(SpannableStringBuilder()) { acc, s ->
                        acc.append(s).append(' ')
                    }.trimEnd()
                } else {
                    it.joinToString(" ")
                }
            }
        }
    }
}
