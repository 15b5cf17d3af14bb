/*
 * Builds CallControlByDeviceOrientation from settings, the phone controller and its callsApi, and
 * the system sensor manager.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.CallControlByDeviceOrientation
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

internal object CallControlInitializer : () -> CallControlByDeviceOrientation {

    override fun invoke(): CallControlByDeviceOrientation =

        CallControlByDeviceOrientation(
            BriaGraph.settings,
            BriaGraph.phoneCtrl,
            BriaGraph.phoneCtrl.callsApi,
            BriaGraph.systemServices.sensorManager,
            SipStackManagerInstanceObservable.getObservable()
        )
}
