/*
 * Each invoke builds a new XmppBuddies with a fresh single-thread executor and passes it to
 * registerForShutdown along with a callback that calls its shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.XmppBuddies

internal object XmppBuddiesProvider : () -> XmppBuddies {
    override operator fun invoke(): XmppBuddies = BriaGraph.run {
        registerForShutdown(
            XmppBuddies(
                application, settings, accounts, buddyRequests, xmppRosterEventAggregator,
                xmppVCardEventAggregator, singleThreadScheduledAndLoggedExecutorFactory()
            )
        ) {
            it.shutdown()
        }
    }
}
