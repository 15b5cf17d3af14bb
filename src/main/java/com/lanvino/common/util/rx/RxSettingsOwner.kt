package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class RxSettingsOwner(settings: Settings) {
    private val subject = BehaviorSubject.createDefault(settings.owner).toSerialized()

    val behaviorObservable: Observable<String> = subject

    // Held as a field because the settings keep only a weak reference to it
    private val ownerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            subject.onNext(settings.owner)
        }
    }

    init {
        settings.attachWeakOwnerObserver(ownerObserver)
    }
}
