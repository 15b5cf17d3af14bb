package com.lanvino.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Tells whether the device lies face up or face down, from the accelerometer's z axis. */
class DeviceOrientationSensor(val manager: SensorManager) : SensorEventListener {

    enum class Orientation {
        FaceUp,
        FaceDown
    }

    private val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val subject = PublishSubject.create<Orientation>()

    init {
        if (sensor != null) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        } else {
            Log.d(TAG, "Sensor TYPE_ACCELEROMETER is not supported on this device")
        }
    }

    companion object {
        private const val TAG = "DeviceOrientationSensor"
        /** Gravity along z beyond this (m/s²) counts as lying flat one way or the other. */
        private const val FLAT_THRESHOLD = 7f

        fun isSupported(manager: SensorManager): Boolean = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }

    /** Face up or face down as it changes; a tilted device emits nothing. */
    fun changes(): Observable<Orientation> = subject.hide().distinctUntilChanged()

    override fun onSensorChanged(event: SensorEvent?) {
        val e = event ?: return
        if (e.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val z = e.values[2]
        when {
            z > FLAT_THRESHOLD -> subject.onNext(Orientation.FaceUp)
            z < -FLAT_THRESHOLD -> subject.onNext(Orientation.FaceDown)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    fun destroy() {
        manager.unregisterListener(this)
        subject.onComplete()
    }
}
