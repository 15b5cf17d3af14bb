/*
 * Builds PresenterManager and registers its shutdown() for graph shutdown.
 * InitializerForSlowComponentsNeededEarly creates it early on its background thread.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.presenters.PresenterManager

/**
 * Produces [PresenterManager]
 */
internal object PresenterManagerProvider : () -> PresenterManager {
    override fun invoke(): PresenterManager = with(BriaGraph) {
        PresenterManager()
            .registerForShutdown { it.shutdown() }
    }
}
