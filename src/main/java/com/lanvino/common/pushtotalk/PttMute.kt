/*
 * Keeps the push-to-talk mute state as an end timestamp in settings, where muting means the
 * current time is before it. isMutedObservable recomputes isMuted whenever that setting changes or
 * a delayed manual tick fires, so subscribers also see the mute expire.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.rx.SettingRxObservable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

class PttMute(private val settings: Settings) {
    private val pttMuteUntil by lazy {
        SettingRxObservable(settings,
                ESetting.PttMuteUntil) { settings.getLong(ESetting.PttMuteUntil) }
    }

    /**
     * Starts with a value so combineLatest emits before any timer fires.
     */
    private val manualNotify: BehaviorSubject<Any> = BehaviorSubject.createDefault(Any())


    fun muteForNMinutes(minutes: Int) {
        Log.d("PttMute", "Muting for $minutes minutes.")
        val currentTime = System.currentTimeMillis()
        // Converts minutes to an absolute epoch time; for example, 5 minutes adds 300000 ms to
        // now.
        val endTime = currentTime + minutes * 60L * 1000
        settings.set(ESetting.PttMuteUntil, endTime)

        // The observable won't come from settings until there is a change, so
        // we set another timer that will set the observables value by manually
        // notifying after n minutes.
        ThreadExecutors.scheduleWorkWithDelay(minutes * 60 * 1000 + 1000) {
            // Fires one second after the end time, so isMuted is already false when recomputed.
            manualNotify.onNext(Any())
        }
    }

    fun muteUntilTurnedBackOn() {
        // Uses a long timed mute of 1000 days (1,440,000 minutes) as the indefinite case.
        muteForNMinutes(1000 * 24 * 60)
    }

    fun unmute() {
        // An end time of 0 is always in the past, so isMuted becomes false.
        settings.set(ESetting.PttMuteUntil, 0)
    }

    val isMuted: Boolean
        get() {
            val muteEndTime = settings.getLong(ESetting.PttMuteUntil);
            return System.currentTimeMillis() < muteEndTime;
        }

    val isMutedObservable: Observable<Boolean>
        get() {
            return Observables.combineLatest(pttMuteUntil.observable, manualNotify) { _, _ -> isMuted }
        }
}
