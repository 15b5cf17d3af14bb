/*
 * Builds BackgroundVsForegroundAnalytics from the observable exposed by BriaGraph's
 * background/foreground object. It registers the result with BriaGraph along with a callback that
 * calls destroy().
 */
package com.lanvino.common.modules

import com.lanvino.common.analytics.BackgroundVsForegroundAnalytics

import org.threeten.bp.Clock

internal object BackgroundVsForegroundAnalyticsInitializer : () -> BackgroundVsForegroundAnalytics {

    override fun invoke(): BackgroundVsForegroundAnalytics =

        BriaGraph.registerForShutdown(
            BackgroundVsForegroundAnalytics(
                BriaGraph.backgroundOrForegroundObservable.observable,
                Clock.systemUTC()
            )
        ) { it.destroy() }
}
