/*
 * Picks the phone controller class from the FeatureGenband setting. Both branches get the same
 * application, device features, system audio manager and device arguments. PhoneCtrlShutdown is
 * registered on whichever controller is built.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.genband.GenbandPhoneController
import com.lanvino.common.controller.settings.ESetting

internal object PhoneCtrlProvider : () -> PhoneController {
    override fun invoke(): PhoneController = with(BriaGraph) {
        when {
            // The setting is read each time invoke runs. For example, FeatureGenband true yields a
            // GenbandPhoneController and false yields a plain PhoneController.
            settings.getBool(ESetting.FeatureGenband) -> GenbandPhoneController(
                context = application,
                deviceFeatures = deviceFeatures,
                audioManager = systemServices.audioManager,
                device = getDevice(),
            )
            else -> PhoneController(
                context = application,
                deviceFeatures = deviceFeatures,
                audioManager = systemServices.audioManager,
                device = getDevice(),
            )
        }.registerForShutdown(PhoneCtrlShutdown)
    }
}
