/*
 * RxJava Function that builds a new XmppBuddyNameFormatter from each pair, passing the name
 * arrangement first and the sort setting second.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter

import io.reactivex.functions.Function

internal object XmppBuddyNameFormatterMapper : Function<Pair<ContactNamesArrangement, ContactsSortBy>, XmppBuddyNameFormatter> {
    override fun apply(settings: Pair<ContactNamesArrangement, ContactsSortBy>) =
        XmppBuddyNameFormatter(settings.first, settings.second)
}
