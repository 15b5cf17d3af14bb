/*
 * Builds GoodController from the application and registers destroy() so the graph releases it at
 * shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.gooddynamics.GoodController

/**
 * Produces [GoodController]
 */
internal object GoodControllerProvider : () -> GoodController {
    override fun invoke(): GoodController = with(BriaGraph) {
        GoodController(application)
            .registerForShutdown { it.destroy() }
    }
}
