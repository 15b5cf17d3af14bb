/*
 * Shutdown hook that PttChannelsProvider passes to registerForShutdown; it calls shutdown on the
 * given channels.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttChannels

/**
 * Shuts down [PttChannels].
 */
internal object PttChannelsShutdown : (PttChannels) -> Unit {
    override fun invoke(it: PttChannels) = it.shutdown()
}
