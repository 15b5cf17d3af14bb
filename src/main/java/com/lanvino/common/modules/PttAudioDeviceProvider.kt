/*
 * Builds PttAudioDevice from settings, the application and the graph's phone controller, and
 * registers no shutdown action.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttAudioDevice

internal object PttAudioDeviceProvider : () -> PttAudioDevice {
    override fun invoke() = with(BriaGraph) {
        PttAudioDevice(
            settings = settings,
            application = application,
            phoneController = phoneCtrl,
        )
    }
}
