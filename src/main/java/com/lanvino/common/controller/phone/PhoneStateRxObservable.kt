/*
 * Keeps the last published phone state, starting at eIdle, and hands it at once to each new
 * subscriber; equal states published twice both reach subscribers.
 */
package com.lanvino.common.controller.phone

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

object PhoneStateRxObservable {

    private val publishSubject: Subject<IPhoneCtrlEvents.EPhoneState> =
        BehaviorSubject.createDefault(IPhoneCtrlEvents.EPhoneState.eIdle).toSerialized()

    fun getObservable(): Observable<IPhoneCtrlEvents.EPhoneState> = publishSubject

    fun publishValue(phoneState: IPhoneCtrlEvents.EPhoneState) {
        publishSubject.onNext(phoneState)
    }
}
