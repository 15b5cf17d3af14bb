/*
 * Builds CloudServicesManager through its no-argument constructor, so it takes no graph members
 * and registers no teardown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager

/**
 * Produces [CloudServicesManager]
 */
internal object CloudServicesManagerProvider : () -> CloudServicesManager {
    override fun invoke(): CloudServicesManager = with(BriaGraph) {
        CloudServicesManager()
    }
}
