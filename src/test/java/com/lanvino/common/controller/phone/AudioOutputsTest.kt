/*
 * Checks that the push-to-talk output choices follow the headsets that the audio manager reports.
 * The saved choice is a wired headset. While none is present, only the speakerphone is offered and
 * resolved. Once a wired and a Bluetooth headset are added, both are offered ahead of it and the
 * saved choice resolves, and removing them returns to the speakerphone alone.
 */
package com.lanvino.common.controller.phone

import android.media.AudioDeviceInfo
import android.os.Looper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.lanvino.voip.ui.ptt.PttAudioDeviceChoicePresenter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** A headset plugged in or connected over Bluetooth is offered as an audio output until it goes. */
@RunWith(RobolectricTestRunner::class)
class AudioOutputsTest {

    @Test
    fun headsetsAreOfferedWhileTheDeviceHasThem() {
        Host.startMessaging(RuntimeEnvironment.getApplication())
        // Shadow of the app's own audio manager, so the devices added here are the ones the app
        // sees.
        val device = shadowOf(BriaGraph.systemServices.audioManager)
        val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        val bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        fun pttChoice() = PttAudioDeviceChoicePresenter().getItems().map { it.phoneAudioOutput }
        // Saved before any headset exists, to show that a choice is kept but not used until its
        // device appears.
        BriaGraph.pttAudioDevice.saveUserChoice(EPhoneAudioOutput.eWiredHeadset)
        assertEquals(listOf(EPhoneAudioOutput.eSpeakerPhone), pttChoice())

        // The true argument notifies the registered device callbacks, which is how the app learns
        // of the change.
        device.addOutputDevice(wired, true)
        device.addOutputDevice(bluetooth, true)
        // Runs the callbacks posted to the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(EPhoneAudioOutput.eBluetooth, EPhoneAudioOutput.eWiredHeadset, EPhoneAudioOutput.eSpeakerPhone), pttChoice())
        // The saved wired headset is now present, so it is the resolved output.
        assertEquals(EPhoneAudioOutput.eWiredHeadset, BriaGraph.pttAudioDevice.resolvedAudioDevice)

        device.removeOutputDevice(wired, true)
        device.removeOutputDevice(bluetooth, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(EPhoneAudioOutput.eSpeakerPhone), pttChoice())
        assertEquals(EPhoneAudioOutput.eSpeakerPhone, BriaGraph.pttAudioDevice.resolvedAudioDevice)
    }
}
