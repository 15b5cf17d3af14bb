/*
 * Builds PushToTalk from settings and the network module, and registers it with
 * PushToTalkDestroyer through BriaGraph.registerForShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PushToTalk

/**
 * Produces [PushToTalk]
 */
internal object PushToTalkProvider : () -> PushToTalk {
    override fun invoke() =
        BriaGraph.registerForShutdown(
            PushToTalk(
                BriaGraph.settings,
                BriaGraph.networkModule
            ),
            PushToTalkDestroyer
        )
}
