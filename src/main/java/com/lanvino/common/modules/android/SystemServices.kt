/*
 * Gives typed access to Android system services. Each one is fetched from the application context
 * on first read and then kept by its lazy delegate.
 */
package com.lanvino.common.modules.android

import android.app.AlarmManager
import android.content.Context
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.WindowManager
import androidx.biometric.BiometricManager

/** Android's system services, looked up once on the application context. */
class SystemServices(context: Context) {

    /**
     * Prefers the application context, which does not tie these services to an activity's
     * lifetime. The given context is used only if applicationContext is null.
     */
    private val appContext: Context = context.applicationContext ?: context

    /**
     * By default a Kotlin lazy delegate is synchronized, so concurrent first reads look up the
     * service once. Unlike the as? cast in AndroidSoundInfo, each hard cast here throws on first
     * read if the service is absent.
     */
    val audioManager: AudioManager by lazy { appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    val sensorManager: SensorManager by lazy { appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager }

    val powerManager: PowerManager by lazy { appContext.getSystemService(Context.POWER_SERVICE) as PowerManager }

    val telephonyManager: TelephonyManager by lazy { appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }

    val alarmManager: AlarmManager by lazy { appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager }

    /** The window manager of the application context, for windows drawn over other apps. */
    val applicationWindowManager: WindowManager by lazy { appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager }

    val biometricManager: BiometricManager by lazy { BiometricManager.from(appContext) }
}
