/*
 * Builds XmppVCardEventAggregator with no arguments. AccountsProvider passes it into Accounts
 * alongside the roster aggregator.
 */
package com.lanvino.common.modules

import com.lanvino.common.xmpp.XmppVCardEventAggregator

/**
 * Produces [XmppVCardEventAggregator]
 */
internal object XmppVCardEventAggregatorProvider : () -> XmppVCardEventAggregator {
    override fun invoke(): XmppVCardEventAggregator = with(BriaGraph) {
        XmppVCardEventAggregator()
    }
}
