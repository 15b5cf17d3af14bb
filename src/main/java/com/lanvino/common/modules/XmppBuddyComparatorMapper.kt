/*
 * RxJava Function that maps each name formatter it receives to a new XmppBuddyComparator built
 * around that formatter.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.XmppBuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter

import io.reactivex.functions.Function

internal object XmppBuddyComparatorMapper : Function<XmppBuddyNameFormatter, XmppBuddyComparator> {
    override fun apply(xmppBuddyNameFormatter: XmppBuddyNameFormatter) =
        XmppBuddyComparator(xmppBuddyNameFormatter)
}
