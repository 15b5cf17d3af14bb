/*
 * Builds IsComposingSource through its no-argument constructor. It takes no graph members and
 * registers no shutdown step.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.IsComposingSource

/**
 * Produces [IsComposingSource]
 */
internal object IsComposingSourceProvider : () -> IsComposingSource {
    override fun invoke(): IsComposingSource = with(BriaGraph) {
        IsComposingSource()
    }
}
