/*
 * Builds OwnPresenceManager from settings and accounts. Nothing is registered to run at graph
 * shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.OwnPresenceManager

/**
 * Produces [OwnPresenceManager]
 */
internal object OwnPresenceManagerProvider : () -> OwnPresenceManager {
    override fun invoke(): OwnPresenceManager = with(BriaGraph) {
        OwnPresenceManager(settings, accounts)
    }
}
