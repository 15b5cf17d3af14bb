package com.lanvino.common.controller.phone.utils

import android.content.Context

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.IPhoneCtrlEvents

/**
 * The audio outputs that can be used now, as the phone controller knows them.
 */
object AudioOutputHelper {

    class AudioDevice(val device: EPhoneAudioOutput)

    @JvmStatic
    fun getAvailableDevices(context: Context, phoneController: IPhoneCtrlEvents): List<AudioDevice> =
        phoneController.availableOutputDevices.map { AudioDevice(it) }
}
