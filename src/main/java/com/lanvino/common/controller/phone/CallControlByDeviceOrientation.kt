/*
 * Mutes the microphone and stops video capture during an active call when the device lies face
 * down with something near the proximity sensor, and restores them when the device turns face up.
 * The init block does its setup only when the feature setting is on and both sensors exist; it
 * then watches the enabled setting, keeps the latest CallManager from the stack stream, and
 * listens to call events if the feature is enabled. Call updates and setting changes start the
 * sensor streams, while the end of the last call or disabling the setting tears them down.
 */
package com.lanvino.common.controller.phone

import android.hardware.SensorManager

import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.observers.EMediaStatus
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.DeviceOrientationSensor
import com.lanvino.common.util.Log
import com.lanvino.common.util.ProximitySensor

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign

class CallControlByDeviceOrientation(
        private val settings: Settings,
        private val phoneCtrl: PhoneController,
        private val callApi: ICallsApi,
        private val sensorManager: SensorManager,
        private val stackObserver: Observable<SipStackManager>)
    : CallsApiAdapter(), ISettingsObserver {

    /**
     * Holds both sensor subscriptions; clear() disposes them but leaves the composite usable for
     * the next connectToSensors.
     */
    private var composite = CompositeDisposable()
    private val TAG = "CallControlByDeviceOrientation"

    /**
     * A reading below this value counts as something near the device.
     */
    private val PROXIMITY_LIMIT = 4.0f // cm

    private lateinit var manager : CallManager
    /**
     * True between connectToSensors and disconnectFromSensors, so call events create sensors only
     * once while calls last.
     */
    private var listening = false
    private var orientation: DeviceOrientationSensor? = null
    private var proximity: ProximitySensor? = null
    private var stackDisposable : Disposable? = null

    init {
        if (settings.getBool(ESetting.FeatureDisableCallMediaInputWhenFaceDown)
                && ProximitySensor.isSupported(sensorManager)
                && DeviceOrientationSensor.isSupported(sensorManager)) {
            Log.d(TAG, "Main feature is ON and all sensors are present on device. Attaching listeners")
            settings.attachWeakObserver(this, setOf(ESetting.DisableCallMediaInputWhenFaceDownEnabled))

            stackDisposable = stackObserver.subscribe({ sipStack ->
                manager = sipStack.callManager
            },
                    {err -> Log.d(TAG, "Error on stack stream", err)}
            )

            // When the setting is off here, onSettingsChanged adds the listener later if it gets
            // turned on.
            if (settings.getBool(ESetting.DisableCallMediaInputWhenFaceDownEnabled)) {
                callApi.addListener(this)
            }
        } else {
            Log.d(TAG, "Not all conditions are satisfied. Listeners are not attached")
        }

    }

    override fun onCallUpdated(call: CallInfo) {
        // Any update that finds a call ACTIVE while not listening starts the sensors, for example
        // when a call is answered.
        if (call.state == CallInfo.ECallState.ACTIVE && !listening) {
            connectToSensors()
        }
    }

    override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
        // Teardown waits until no calls remain, so ending one of two calls keeps the sensors
        // running.
        if (callApi.calls.isEmpty() && listening) {
            disconnectFromSensors()
        }
    }

    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (settings.getBool(ESetting.DisableCallMediaInputWhenFaceDownEnabled)) {
            callApi.addListener(this)
            // If a call is already active when the setting turns on, sensors start at once instead
            // of waiting for the next call update.
            if (callApi.activeCall != null) {
                connectToSensors()
            }
        } else {
            callApi.removeListener(this)
            disconnectFromSensors()
        }
    }

    private fun disconnectFromSensors() {
        Log.d(TAG, "Disconnecting from sensors")
        // Subscriptions are disposed before the sensors they read from are destroyed.
        composite.clear()

        proximity?.destroy()
        proximity = null

        orientation?.destroy()
        orientation = null

        listening = false
    }

    private fun connectToSensors() {
        Log.d(TAG, "Connecting to sensors")
        proximity = ProximitySensor(sensorManager)
        orientation = DeviceOrientationSensor(sensorManager)

        // Restores media on every face-up reading; the second stream below handles face-down.
        composite += orientation!!.changes()
                .filter { it == DeviceOrientationSensor.Orientation.FaceUp }
                .subscribe({
                    Log.d(TAG, "Orientation changed to face up enabling audio")
                    enableMediaInput()
                }, {})

        composite += orientation!!.changes()
                .doOnNext { Log.d(TAG, "Orientation changed to: ${it.name}") }
                .switchMap {
                    if (it == DeviceOrientationSensor.Orientation.FaceUp) {
                        Log.d(TAG, "Orientation changed to face up sending empty emission")
                        Observable.empty<ProximitySensor.ProximityUpdate>()
                    } else {
                        Log.d(TAG, "Orientation changed to face down switching to proximity sensor stream")
                        proximity!!.changesWithPrevious()
                    }
                }
                .map {
                    val previous = it.previous
                    if (previous == null) {
                        Log.d(TAG, "Initial update")
                        Log.d(TAG, "Result: ${it.current < PROXIMITY_LIMIT}")
                        return@map it.current < PROXIMITY_LIMIT
                    } else {
                        Log.d(TAG, "Subsequent update")
                        if (previous < PROXIMITY_LIMIT && it.current > PROXIMITY_LIMIT) {
                            Log.d(TAG, "Proximity was below limit on previous update: result = true")
                            return@map true
                        }
                        Log.d(TAG, "Proximity was abow limit on previous update: result = ${it.current <= PROXIMITY_LIMIT}")
                        return@map it.current <= PROXIMITY_LIMIT
                    }
                }
                .subscribe({
                    if (it) {
                        disableMediaInput()
                    } else {
                        enableMediaInput()
                    }
                }, {
                    // Errors on this stream are passed to CrashInDebug.
                    CrashInDebug.with(TAG, "Error on main stream $it")
                })

        listening = true
    }

    private fun disableMediaInput() {
        Log.d(TAG, "OFF")
        // Does nothing when there is no active call.
        val activeCall = phoneCtrl.activeCall ?: return
        phoneCtrl.setMicrophoneMute(true)

        // Capture stops only if video is ACTIVE now, whereas enableMediaInput restarts it based on
        // wasVideoActive.
        if (activeCall.videoMediaStatus === EMediaStatus.ACTIVE) {
            callApi.stopCapture()
        }
    }

    private fun enableMediaInput() {
        Log.d(TAG, "ON")
        val activeCall = phoneCtrl.activeCall ?: return
        phoneCtrl.setMicrophoneMute(false)

        if (activeCall.wasVideoActive) {
            callApi.startCapture()
        }
    }
}
