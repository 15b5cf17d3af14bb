/*
 * Tracks whether the app is in the foreground or background and publishes changes as a stream.
 * Background comes from a screen-off broadcast or from onTrimMemory reporting that the UI is
 * hidden. Foreground comes only from outside callers of notify, such as the activity tracker.
 * notify keeps the last state and emits only when it changes, and observable debounces and
 * deduplicates that stream for subscribers. The receivers are registered in init and stay
 * registered until shutdown.
 */
package com.lanvino.common.modules.android

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration

import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

class BackgroundOrForegroundObservable(private val application: Application) {
    /**
     * Starts as Background, so the first Foreground notify emits.
     */
    private var mCurrentState: BackgroundOrForegroundState
    private val mObservable: Subject<BackgroundOrForegroundState>
    private val receiver: BroadcastReceiver
    private val componentCallbacks: ComponentCallbacks2

    fun shutdown() {
        application.unregisterReceiver(receiver)
        application.unregisterComponentCallbacks(componentCallbacks)
    }

    /**
     * Compares before emitting, so repeated calls with the same state, for example several
     * activities resuming, produce a single emission.
     */
    fun notify(currentState: BackgroundOrForegroundState) {
        Log.i("BackgroundOrForegroundObservable", "App is in: " + mCurrentState + ", new state: " + currentState)
        if (mCurrentState != currentState) {
            mObservable.onNext(currentState)
            mCurrentState = currentState
        }
    }

    /**
     * Each read builds a new chain over the subject. Background then Foreground within one second
     * delivers only Foreground, and distinctUntilChanged drops it if that subscriber's last value
     * was already Foreground. Values arrive on the computation scheduler and nothing is replayed
     * on subscribe, so read currentState for the present value.
     */
    val observable: Observable<BackgroundOrForegroundState>
        get() = mObservable
            .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
            .distinctUntilChanged()

    val currentState: BackgroundOrForegroundState
        get() = mCurrentState

    init {
        mCurrentState = BackgroundOrForegroundState.Background
        mObservable = PublishSubject.create<BackgroundOrForegroundState>().toSerialized()
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("BackgroundOrForegroundObservable", "Screen turning off: onReceive(ACTION_SCREEN_OFF)")
                notify(BackgroundOrForegroundState.Background)
            }
        }
        componentCallbacks = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                Log.d("BackgroundOrForegroundObservable", "onTrimMemory(), level = " + level)
                // The UI is no longer visible, so the app went to the background.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    notify(BackgroundOrForegroundState.Background)
                }
            }

            override fun onConfigurationChanged(newConfig: Configuration) {}
            override fun onLowMemory() {}
        }
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        application.registerReceiver(receiver, filter)
        application.registerComponentCallbacks(componentCallbacks)
    }
}
