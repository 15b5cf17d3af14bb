/*
 * Builds RemoteDebugController from settings, the only graph member it takes. No teardown is
 * registered at graph shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.remotedebug.RemoteDebugController

/**
 * Produces [RemoteDebugController]
 */
internal object RemoteDebugControllerProvider : () -> RemoteDebugController {
    override fun invoke(): RemoteDebugController = with(BriaGraph) {
        RemoteDebugController(settings)
    }
}
