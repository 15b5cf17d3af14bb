/*
 * Builds SsmController from settings alone and registers nothing for it at graph shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ssm.SsmController

/**
 * Produces [SsmController]
 */
internal object SsmControllerProvider : () -> SsmController {
    override fun invoke(): SsmController = with(BriaGraph) {
        SsmController(settings)
    }
}
