/*
 * Builds a Toaster from the application and the background-or-foreground observable in BriaGraph.
 * Each invoke creates a new one.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.Toaster

/**
 * Produces [Toaster]
 */
internal object ToasterProvider : () -> Toaster {
    override fun invoke() = Toaster(
        BriaGraph.application,
        BriaGraph.backgroundOrForegroundObservable
    )
}
