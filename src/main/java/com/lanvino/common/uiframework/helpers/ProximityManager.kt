package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Turns the screen off while the device is held to the ear: while the call UI is shown and a call
 * is going on, it holds the system's proximity wake lock.
 */
class ProximityManager(
    context: Context,
    private val phone: IPhoneCtrlEvents,
    private val calls: ICallsApi,
    private val settings: Settings,
    activeObservable: Observable<Boolean>,
    sensorManager: SensorManager,
) : CallsApiAdapter() {

    private val wakeLock: PowerManager.WakeLock? =
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) null
        else (context.getSystemService(Context.POWER_SERVICE) as PowerManager?)
            ?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
            ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "app:proximity")
            ?.apply { setReferenceCounted(false) }

    private var callUiActive = false
    private val activeDisposable: Disposable

    init {
        calls.addListener(this)
        activeDisposable = activeObservable.subscribe({ active ->
            callUiActive = active
            update()
        }, { error -> Log.e(TAG, "Call UI state failed", error) })
    }

    override fun onNewCall(call: CallInfo, videoOn: Boolean) = update()

    override fun onCallUpdated(call: CallInfo) = update()

    override fun onCallEnded(call: CallInfo, videoOn: Boolean) = update()

    @Synchronized
    private fun update() {
        val lock = wakeLock ?: return
        val hold = callUiActive && calls.calls.isNotEmpty() && calls.incomingCall == null
        if (hold && !lock.isHeld) {
            Log.d(TAG, "Proximity lock on")
            lock.acquire()
        } else if (!hold && lock.isHeld) {
            Log.d(TAG, "Proximity lock off")
            lock.release()
        }
    }

    companion object {
        private const val TAG = "ProximityManager"
    }
}
