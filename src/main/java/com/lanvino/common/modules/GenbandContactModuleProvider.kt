/*
 * Builds GenbandContactModule from settings, accounts and buddies only when the FeatureGenband
 * setting is true, and registers its shutdown() for graph shutdown. Otherwise the graph member is
 * null.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.settings.ESetting

/**
 * Produces [GenbandContactModule]. Returns null when FeatureGenband is off.
 */
internal object GenbandContactModuleProvider : () -> GenbandContactModule? {
    override fun invoke(): GenbandContactModule? = with(BriaGraph) {
        if (settings.getBool(ESetting.FeatureGenband)) {
            GenbandContactModule(settings, accounts, buddies)
                .registerForShutdown { it.shutdown() }
        } else {
            // Nothing is registered on this path, and readers of the member must handle null.
            null
        }
    }
}
