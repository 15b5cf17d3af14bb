/*
 * Builds the list of audio outputs a push-to-talk user can choose from, and saves the choice. A
 * fixed set of Bluetooth, wired headset and speaker entries is narrowed to the devices currently
 * available, and the resolved current device is exposed so a screen can mark it.
 */
package com.lanvino.voip.ui.ptt

import androidx.annotation.DrawableRes
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.utils.AudioOutputHelper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class PttAudioDeviceChoicePresenter : AbstractPresenter() {

    /**
     * Read from the graph on every access rather than held by the presenter.
     */
    private val pttAudioDevice
        get() = BriaGraph.pttAudioDevice

    val resolvedAudioDevice: EPhoneAudioOutput
        get() = pttAudioDevice.resolvedAudioDevice

    val phoneController
        get() = BriaGraph.phoneCtrl

    val getString = BriaGraph::getString


    fun saveUserChoice(device: EPhoneAudioOutput) = pttAudioDevice.saveUserChoice(device)

    fun getItems(): List<Item> {

        val items0 = listOf(
                Item(EPhoneAudioOutput.eBluetooth, R.drawable.ic_icon_bluetooth, getString(R.string.tAudioOutput_Bluetooth)),
                Item(EPhoneAudioOutput.eWiredHeadset, R.drawable.ic_icon_wired_headset, getString(R.string.tAudioOutput_Headset)),
                Item(EPhoneAudioOutput.eSpeakerPhone, R.drawable.ic_btn_speakerphone_on, getString(R.string.tAudioOutput_Speaker))
        )

        val availableDeviceSet = AudioOutputHelper.getAvailableDevices(context, phoneController)
                .map { it.device }
                .toSet()

        // Keeps the fixed order of items0. For example, with only speaker and Bluetooth available,
        // the result is Bluetooth then speaker. An available device outside the three entries is
        // never listed.
        val result = items0.filter { it.phoneAudioOutput in availableDeviceSet }

        return result
    }

    class Item(val phoneAudioOutput: EPhoneAudioOutput, @DrawableRes val icon: Int, val text: String)
}
