/*
 * Builds MediaEncryption through its no-argument constructor and registers nothing for graph
 * shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.sdkwrapper.MediaEncryption

/**
 * Produces [MediaEncryption]
 */
internal object MediaEncryptionProvider : () -> MediaEncryption {
    override fun invoke(): MediaEncryption = with(BriaGraph) {
        MediaEncryption()
    }
}
