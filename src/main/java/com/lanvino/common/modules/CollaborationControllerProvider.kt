/*
 * Builds CollaborationController from application, settings, accounts and phoneCtrl, so the phone
 * controller is obtained first, and registers destroy() for graph shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.collaboration.CollaborationController

/**
 * Produces [CollaborationController]
 */
internal object CollaborationControllerProvider : () -> CollaborationController {
    override fun invoke(): CollaborationController = with(BriaGraph) {
        CollaborationController(application, settings, accounts, phoneCtrl)
            .registerForShutdown { it.destroy() }
    }
}
