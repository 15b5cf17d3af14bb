/*
 * Builds PttChannels from settings and registers it with PttChannelsShutdown through
 * BriaGraph.registerForShutdown, which returns the result.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttChannels

/**
 * Produces [PttChannels]
 */
internal object PttChannelsProvider : () -> PttChannels {
    override fun invoke() =
        BriaGraph.registerForShutdown(
            PttChannels(
                BriaGraph.settings
            ),
            PttChannelsShutdown
        )
}
