package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable

/**
 * One setting as an Observable: each subscriber gets the value read by [read] at once, then again
 * after every change of the setting (one emission per committed change).
 */
open class SettingRxObservable<T : Any>(
    private val settings: Settings,
    private val setting: ESetting,
    private val read: () -> T,
) {
    val observable: Observable<T> = Observable.create { emitter ->
        // The subscription holds the observer; the settings hold it only weakly.
        val observer = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                if (!emitter.isDisposed) {
                    emitter.onNext(read())
                }
            }
        }
        settings.attachWeakObserver(observer, setOf(setting))
        emitter.setCancellable { settings.detachObserver(observer) }
        emitter.onNext(read())
    }
}
