package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.broadworks.BroadworksModule

/**
 * Produces [BroadworksModule]. The module takes its controllers once ControllerObservable emits.
 */
internal object BroadWorksModuleProvider : () -> BroadworksModule {
    override fun invoke(): BroadworksModule = with(BriaGraph) {
        BroadworksModule(settings, application, accounts, ControllerObservable.observable.map<Any?> { it })
    }
}
