/*
 * Writes to the debug log which hardware audio effects the device reports: echo cancellation,
 * noise suppression and gain control. It also logs the native sample rate and buffer size of the
 * audio output.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import com.lanvino.common.util.Log

/** What the device offers for audio processing. */
class AndroidSoundInfo(private val context: Context) {

    fun dumpHWAudioEffectsSupportedByDeviceToLog() {
        // The as? cast yields null when the service is missing or of another type, and the two
        // output properties then log as null instead of throwing.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        Log.d(TAG, "Hardware echo canceller: " + AcousticEchoCanceler.isAvailable()
                + ", noise suppressor: " + NoiseSuppressor.isAvailable()
                + ", gain control: " + AutomaticGainControl.isAvailable()
                + ", output sample rate: " + audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                + ", frames per buffer: " + audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER))
    }

    companion object {
        private const val TAG = "AndroidSoundInfo"
    }
}
