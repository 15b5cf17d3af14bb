/*
 * Builds ScreenRecorderUI from the application context and registers nothing for it at graph
 * shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.ScreenRecorderUI

/**
 * Produces [ScreenRecorderUI]
 */
internal object ScreenRecorderUIProvider : () -> ScreenRecorderUI {
    override fun invoke(): ScreenRecorderUI = with(BriaGraph) {
        ScreenRecorderUI(application)
    }
}
