/*
 * Builds a BriaShortcutManager from the application, call log, settings and locale-change
 * dependencies in BriaGraph, and registers it with BriaShortcutManagerShutdown through
 * BriaGraph.registerForShutdown, whose result is returned.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.BriaShortcutManager

/**
 * Produces [BriaShortcutManager]
 */
internal object BriaShortcutManagerProvider : () -> BriaShortcutManager {
    override fun invoke() =
        BriaGraph.registerForShutdown(
            BriaShortcutManager(
                BriaGraph.application,
                BriaGraph.callLogApi,
                BriaGraph.settings,
                BriaGraph.rxSettings,
                BriaGraph.localeChangedObservable
            ),
            BriaShortcutManagerShutdown
        )
}
