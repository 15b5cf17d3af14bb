/*
 * Builds PttMute from BriaGraph settings alone. It is not registered for shutdown here.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttMute

/**
 * Produces [PttMute]
 */
internal object PttMuteProvider : () -> PttMute {
    override fun invoke() = PttMute(
        BriaGraph.settings
    )
}
