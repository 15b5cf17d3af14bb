/*
 * Shutdown hook that PushToTalkProvider passes to registerForShutdown; it calls destroy on the
 * given PushToTalk.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PushToTalk

/**
 * Destroys [PushToTalk].
 */
internal object PushToTalkDestroyer : (PushToTalk) -> Unit {
    override fun invoke(it: PushToTalk) = it.destroy()
}
