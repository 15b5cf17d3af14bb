/*
 * Builds AndroidSoundInfo from the graph's application, the context it uses to reach the audio
 * service.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.AndroidSoundInfo

/**
 * Produces [AndroidSoundInfo]
 */
internal object AndroidSoundInfoProvider : () -> AndroidSoundInfo {
    override fun invoke(): AndroidSoundInfo = with(BriaGraph) {
        AndroidSoundInfo(application)
    }
}
