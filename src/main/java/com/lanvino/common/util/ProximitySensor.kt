/*
 * Registers for proximity sensor readings at the fastest delay as soon as it is built, and
 * republishes each reading through two Rx streams: the raw values, and each value paired with the
 * reading before it. destroy() unregisters the listener and completes both streams, so no later
 * subscriber gets values.
 */
package com.lanvino.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ProximitySensor(val manager: SensorManager): SensorEventListener{
    private val TAG = "ProximitySensor"

    data class ProximityUpdate(val previous: Float?, val current: Float)

    private val sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val subject = PublishSubject.create<Float>()
    private val subjectWithPreviousValue = PublishSubject.create<ProximityUpdate>()

    /**
     * Starts at 0f, so the first pair built from a sensor event has previous = 0f; only the seed
     * in changesWithPrevious carries a null previous.
     */
    private var lastRecord: Float = 0f

    init{
        if(sensor != null){
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST)
        } else {
            Log.d(TAG, "Sensor TYPE_PROXIMITY is not supported on this device")
        }
    }

    companion object {
        fun isSupported(manager: SensorManager): Boolean = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null
    }

    fun changes(): Observable<Float> = subject.hide().distinctUntilChanged()

    /**
     * The seed reads lastRecord when this method is called, not on subscribe; called after a
     * reading of 5f, a subscriber first gets (null, 5f). distinctUntilChanged compares whole
     * pairs.
     */
    fun changesWithPrevious(): Observable<ProximityUpdate> = subjectWithPreviousValue.hide().startWith(ProximityUpdate(null, lastRecord)).distinctUntilChanged()

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let{
            it.sensor.run{
                if (type != Sensor.TYPE_PROXIMITY){
                    return
                }
            }
            // Emitted before lastRecord is updated so previous holds the prior reading; readings
            // 0f then 5f give (0f, 5f).
            subjectWithPreviousValue.onNext(ProximityUpdate(lastRecord, it.values[0]))
            lastRecord = it.values[0]
            subject.onNext(it.values[0])
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    fun destroy(){
        manager.unregisterListener(this)
        subject.onComplete()
        subjectWithPreviousValue.onComplete()
    }
}
