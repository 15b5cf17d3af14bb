/*
 * Builds a RecyclerToolkit that depends only on BriaGraph settings. No shutdown hook is registered
 * here.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.lists.recycler.RecyclerToolkit

/**
 * Produces [RecyclerToolkit]
 */
internal object RecyclerToolkitProvider : () -> RecyclerToolkit {
    override fun invoke() = RecyclerToolkit(
        BriaGraph.settings
    )
}
