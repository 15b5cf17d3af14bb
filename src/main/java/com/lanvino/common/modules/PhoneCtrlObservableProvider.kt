/*
 * Hands out phoneCtrl's own observable instead of building one, so observers registered through it
 * reach that controller.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.util.IObservable

/**
 * Produces [IObservable]
 */
internal object PhoneCtrlObservableProvider : () -> IObservable<IPhoneCtrlObserver> {
    override fun invoke(): IObservable<IPhoneCtrlObserver> = with(BriaGraph) {
        phoneCtrl.observable
    }
}
