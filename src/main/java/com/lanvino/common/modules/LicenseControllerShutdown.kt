package com.lanvino.common.modules

import com.lanvino.common.controller.license.LicenseController

internal object LicenseControllerShutdown : (LicenseController) -> Unit {
    /**
     * Releases the LicenseController through destroy() at graph shutdown.
     */
    override fun invoke(it: LicenseController) = it.destroy()
}
