/*
 * Combines xmppBuddies and sipBuddies into one Buddies and registers its shutdown() to run at
 * graph shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.Buddies

/**
 * Produces [Buddies]
 */
internal object BuddiesProvider : () -> Buddies {
    override fun invoke(): Buddies = with(BriaGraph) {
        Buddies(xmppBuddies, sipBuddies)
            .registerForShutdown { it.shutdown() }
    }
}
