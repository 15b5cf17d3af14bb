/*
 * Builds XmppRosterEventAggregator with no arguments. AccountsProvider hands this aggregator to
 * Accounts when building it.
 */
package com.lanvino.common.modules

import com.lanvino.common.xmpp.XmppRosterEventAggregator

/**
 * Produces [XmppRosterEventAggregator]
 */
internal object XmppRosterEventAggregatorProvider : () -> XmppRosterEventAggregator {
    override fun invoke(): XmppRosterEventAggregator = with(BriaGraph) {
        XmppRosterEventAggregator()
    }
}
