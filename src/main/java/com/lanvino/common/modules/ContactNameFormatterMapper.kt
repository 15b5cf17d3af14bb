/*
 * RxJava mapping function that turns a pair of names arrangement and sort order into a new
 * ContactNameFormatter, so a stream of such pairs can be mapped to formatters.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import io.reactivex.functions.Function
import kotlin.Pair

internal object ContactNameFormatterMapper : Function<Pair<ContactNamesArrangement, ContactsSortBy>, ContactNameFormatter> {
    override fun apply(pair: Pair<ContactNamesArrangement, ContactsSortBy>): ContactNameFormatter {
        // Destructuring follows pair order: first is the arrangement, second the sort key.
        val (arrangement, sortBy) = pair
        return ContactNameFormatter(arrangement, sortBy)
    }
}
