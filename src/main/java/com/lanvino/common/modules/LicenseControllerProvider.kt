/*
 * Builds a LicenseController from the graph's application and device components, and registers
 * LicenseControllerShutdown as its shutdown action.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.LicenseController

//region LicenseController Provider

internal object LicenseControllerProvider : () -> LicenseController {
    override fun invoke() = with(BriaGraph) {
        LicenseController(
            context = application,
            deviceComponents = getDevice(),
        ).registerForShutdown(LicenseControllerShutdown)
    }
}

//endregion
