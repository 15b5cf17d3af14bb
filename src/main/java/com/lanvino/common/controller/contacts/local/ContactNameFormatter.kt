package com.lanvino.common.controller.contacts.local

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactNamesArrangement.FirstNameThenLastName
import com.lanvino.common.controller.contacts.ContactNamesArrangement.LastNameThenFirstName
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.ContactsSortBy.FirstName
import com.lanvino.common.controller.contacts.ContactsSortBy.LastName

/**
 * Builds contact names for display or sorting from the configured arrangement and sort order.
 */
class ContactNameFormatter(
    private val arrangeNamesForDisplay: ContactNamesArrangement,
    private val sortBy: ContactsSortBy,
) {

    fun formatNameForDisplay(contact: Contact): CharSequence {
        return contact.formatName(arrangeNamesForDisplay, sortOrderToSignify = null)
    }

    fun formatNameForDisplayAndSignifySortOrder(contact: Contact): CharSequence {
        return contact.formatName(arrangeNamesForDisplay, sortOrderToSignify = sortBy)
    }

    fun formatNameForSorting(contact: Contact): CharSequence {
        // The sorting arrangement follows sortBy alone and ignores the display arrangement, so
        // sorting by LastName turns "Ann Lee" into "Lee Ann" for comparison.
        val nameArrangementForSorting = when (sortBy) {
            FirstName -> FirstNameThenLastName
            LastName -> LastNameThenFirstName
        }
        return contact.formatName(nameArrangementForSorting, sortOrderToSignify = null)
    }

    /**
     * @param sortOrderToSignify If specified, the [CharSequence] will contain a span instructing to style
     * the most important part of a name determined by sort order.
     * If omitted - no span is added.
     */
    private fun Contact.formatName(
        arrangeNames: ContactNamesArrangement,
        sortOrderToSignify: ContactsSortBy?
    ): CharSequence {
        val name = formatName(this, arrangeNames, sortOrderToSignify)
        return if (name.isNotBlank()) {
            name
        } else {
            // When both name parts are blank or null, the contact id is shown instead.
            id // fallback when the name is blank
        }
    }

    companion object {
        /**
         * @param sortOrderToSignify If specified, the [CharSequence] will contain a span instructing to style
         * the most important part of a name determined by sort order.
         * If omitted - no span is added.
         */
        fun formatName(
            contact: Contact,
            arrangeNames: ContactNamesArrangement,
            sortOrderToSignify: ContactsSortBy?
        ): CharSequence {
            // Makes a non-blank name bold
            val signify: (String?) -> CharSequence? = { name ->
                if (name.isNullOrBlank()) name else SpannableString.valueOf(name).apply {
                    // The span covers the whole part, from 0 to its length.
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
                }
            }
            val firstName = if (sortOrderToSignify == FirstName) {
                contact.firstName.let(signify)
            } else {
                contact.firstName
            }
            val lastName = if (sortOrderToSignify == LastName) {
                contact.lastName.let(signify)
            } else {
                contact.lastName
            }

            // Null and blank parts are dropped, so a missing part leaves no stray space. For
            // example, a first name "Ann" with no last name gives "Ann".
            val nameComposition = if (arrangeNames == FirstNameThenLastName) {
                listOf(firstName, lastName)
            } else {
                listOf(lastName, firstName)
            }.filterNotNull().filter { !it.isBlank() }

            // Folding into a SpannableStringBuilder keeps the bold spans, which joinToString would
            // lose. trimEnd drops the space left after the last part.
            return if (sortOrderToSignify != null) {
                nameComposition.fold(SpannableStringBuilder()) { builder, s -> builder.append(s).append(" ") }
                    .trimEnd()
            } else {
                nameComposition.joinToString(" ")
            }
        }
    }
}
