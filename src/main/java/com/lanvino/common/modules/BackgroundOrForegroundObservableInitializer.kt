/*
 * Creates a BackgroundOrForegroundObservable for the application and passes it to
 * BriaGraph.registerForShutdown, together with a callback that calls its shutdown(). It returns
 * whatever registerForShutdown returns.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.BackgroundOrForegroundObservable

internal object BackgroundOrForegroundObservableInitializer : () -> BackgroundOrForegroundObservable {

    override fun invoke(): BackgroundOrForegroundObservable =

        BriaGraph.registerForShutdown(
            BackgroundOrForegroundObservable(BriaGraph.application)
        ) { it.shutdown() }
}
