/*
 * Turns a stream of background and foreground states into analytics events. start subscribes on
 * the computation scheduler. For each state it first reports app_open or app_close, along with a
 * BIAnalytics app state code, and then a transition event carrying the seconds spent in the state
 * just left. timeOfLastTransition is the only state carried between emissions and is seeded at
 * construction, so the first duration counts from when the object was made. destroy disposes the
 * subscription.
 */
package com.lanvino.common.analytics

import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant

class BackgroundVsForegroundAnalytics(private val observable: Observable<BackgroundOrForegroundState>, private val clock: Clock) {

    private var timeOfLastTransition: Instant = clock.instant()

    private var disposable: Disposable? = null

    fun start() {
        disposable = observable
            .observeOn(Schedulers.computation())
            .subscribe(Consumer {
                notifyAnalytics(it)
                notifyTransitionsAndTimeInStates(it)
            }, Consumer<Throwable> {
                // An error ends the stream, so no further states are reported unless start is
                // called again.
                Log.e("BackgroundVsForegroundAnalytics", "start() failed: " + it.message)
            })
    }

    private fun notifyTransitionsAndTimeInStates(newState: BackgroundOrForegroundState) {
        val now = clock.instant()
        val durationInPreviousState = Duration.between(timeOfLastTransition, now)
        timeOfLastTransition = now

        // The Duration is cut to whole seconds, so a 2.9 s stay is sent as 2.
        val seconds = durationInPreviousState.seconds.toInt()

        when (newState) {
            // Entering Foreground means the span just measured was spent in the background, which
            // is why the keys look reversed against the new state.
            BackgroundOrForegroundState.Foreground -> {
                Analytics.send(
                    "background_foreground_transition",
                    "seconds_spent_in_background",
                    seconds
                )
            }
            BackgroundOrForegroundState.Background -> {
                Analytics.send(
                    "background_foreground_transition",
                    "seconds_spent_in_foreground",
                    seconds
                )
            }
        }
    }

    fun destroy() {
        disposable?.dispose()
    }

    private fun notifyAnalytics(state: BackgroundOrForegroundState) {
        when (state) {
            BackgroundOrForegroundState.Foreground -> {
                Analytics.send("app_open")
                // 0: app is in the foreground
                BIAnalytics.get().reportAppState(0)
            }
            BackgroundOrForegroundState.Background -> {
                Analytics.send("app_close")
                // 1: app is in the background
                BIAnalytics.get().reportAppState(1)
            }
        }
    }

}
