/*
 * Builds Coloring from the application. InitializerForSlowComponentsNeededEarly touches it early
 * on its own thread.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Produces [Coloring]
 */
internal object ColoringProvider : () -> Coloring {
    override fun invoke(): Coloring = with(BriaGraph) {
        Coloring(application)
    }
}
