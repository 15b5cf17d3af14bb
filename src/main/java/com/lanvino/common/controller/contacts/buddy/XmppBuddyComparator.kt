package com.lanvino.common.controller.contacts.buddy

/** Orders XMPP buddies by their sorting name from the formatter, case ignored. */
class XmppBuddyComparator(private val formatter: XmppBuddyNameFormatter) : Comparator<XmppBuddy> {
    override fun compare(a: XmppBuddy, b: XmppBuddy): Int =
        String.CASE_INSENSITIVE_ORDER.compare(
            formatter.formatNameForSorting(a).toString(),
            formatter.formatNameForSorting(b).toString()
        )
}
