/*
 * Builds PowerCtrl from the application, the settings passed as ISettingsReader<ESetting> under
 * the stringsWrapper parameter, and provisioning under provisioningFacade. It then registers
 * PowerCtrlShutdown to destroy it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.power.PowerCtrl
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

internal object PowerCtrlProvider : () -> PowerCtrl {
    override fun invoke() = with(BriaGraph) {
        PowerCtrl(
            context = application,
            stringsWrapper = settings as ISettingsReader<ESetting>,
            provisioningFacade = provisioning,
        ).registerForShutdown(PowerCtrlShutdown)
    }
}
