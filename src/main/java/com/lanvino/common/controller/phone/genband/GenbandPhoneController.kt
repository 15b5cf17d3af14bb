package com.lanvino.common.controller.phone.genband

import android.content.Context
import android.media.AudioManager

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.device.Device

/**
 * The phone of Genband builds. The Genband call features (quick settings features, specific call
 * codes) are server features this phone has none of, so it behaves as PhoneController does.
 */
class GenbandPhoneController(
    context: Context,
    deviceFeatures: DeviceFeatures,
    audioManager: AudioManager,
    device: Device,
) : PhoneController(context, deviceFeatures, audioManager, device)
