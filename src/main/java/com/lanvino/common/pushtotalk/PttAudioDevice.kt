/*
 * Stores the user's push-to-talk audio output choice in settings and works out which output to
 * use. Each read goes straight to settings. saveUserChoice writes the setting and then signals
 * subscribers, who can re-read it. resolvedAudioDevice uses speakerphone when nothing is stored or
 * when the stored output is not among the currently available devices.
 */
package com.lanvino.common.pushtotalk

import android.app.Application

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.utils.AudioOutputHelper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class PttAudioDevice(
    private val settings: Settings,
    private val application: Application,
    private val phoneController: PhoneController,
) {
    private val deviceSelectedByUserChangedSubject = PublishSubject.create<GenericSignal>().toSerialized()

    /**
     * The safe cast gives null when the stored value is missing or is not an EPhoneAudioOutput.
     */
    val deviceSelectedByUser : EPhoneAudioOutput?
        get() = settings.getEnum(ESetting.PttDefaultAudioDevice, EPhoneAudioOutput::class.java) as? EPhoneAudioOutput

    val deviceSelectedByUserChanged: Observable<GenericSignal>
        get() = deviceSelectedByUserChangedSubject

    val resolvedAudioDevice: EPhoneAudioOutput
        get() {
            val deviceSelectedByUser = deviceSelectedByUser ?: return EPhoneAudioOutput.eSpeakerPhone
            val availableDevices = AudioOutputHelper.getAvailableDevices(application, phoneController).map { it.device }
            return if (availableDevices.contains(deviceSelectedByUser)) {
                deviceSelectedByUser
            } else {
                EPhoneAudioOutput.eSpeakerPhone
            }
        }

    fun saveUserChoice(value : EPhoneAudioOutput) {
        settings.set(ESetting.PttDefaultAudioDevice, value)
        // The signal is sent after the write, so a subscriber that reads deviceSelectedByUser gets
        // the new value.
        deviceSelectedByUserChangedSubject.onNext(GenericSignal)
    }
}
