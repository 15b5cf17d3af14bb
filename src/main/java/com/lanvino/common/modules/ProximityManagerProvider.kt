/*
 * Builds ProximityManager from the application, the phone controller, CallUiActive.observable,
 * settings and the system sensor manager. ProximityManagerShutdown is registered, but its action
 * does nothing.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.uiframework.helpers.CallUiActive
import com.lanvino.common.uiframework.helpers.ProximityManager

internal object ProximityManagerProvider : () -> ProximityManager {
    override fun invoke() = with(BriaGraph) {
        // phoneCtrl serves two parameters: it is cast to IPhoneCtrlEvents for phone, and its
        // callsApi is passed as calls.
        ProximityManager(
            context = application,
            phone = phoneCtrl as IPhoneCtrlEvents,
            calls = phoneCtrl.callsApi,
            settings = settings,
            activeObservable = CallUiActive.observable,
            sensorManager = systemServices.sensorManager,
        ).registerForShutdown(ProximityManagerShutdown)
    }
}
