package com.lanvino.common.permission

import io.reactivex.subjects.BehaviorSubject

/** Whether the phone state permission has been granted, as the permission screens learn it. */
object PhoneStatePermissionObservable {

    private val subject = BehaviorSubject.create<Boolean>().toSerialized()

    @JvmStatic
    fun setNewValue(granted: Boolean) = subject.onNext(granted)
}
