/*
 * Publishes Settings through one serialized behavior subject: emissions from several threads
 * arrive one at a time, and new subscribers first get the latest value.
 */
package com.lanvino.common.controller.settings.core

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

object SettingsObservable {
    private val mBehaviorSubject: Subject<Settings> = BehaviorSubject.create<Settings>().toSerialized()

    @JvmStatic val observable: Observable<Settings>
        get() = mBehaviorSubject


    @JvmStatic fun notifyNewValue(settings: Settings) {
        mBehaviorSubject.onNext(settings)
    }

}
