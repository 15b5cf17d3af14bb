/*
 * Builds TeamsModule from settings and accounts, with no teardown registered at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.teams.TeamsModule

/**
 * Produces [TeamsModule]
 */
internal object TeamsProvider : () -> TeamsModule {
    override fun invoke(): TeamsModule = with(BriaGraph) {
        TeamsModule(settings, accounts)
    }
}
