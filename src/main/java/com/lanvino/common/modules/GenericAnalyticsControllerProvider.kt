/*
 * Builds a GenericAnalyticsController from the graph's settings, accounts, provisioning, phone,
 * network and IM data, and registers GenericAnalyticsControllerShutdown as its teardown.
 */
package com.lanvino.common.modules

import android.content.Context
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController

internal object GenericAnalyticsControllerProvider :
    Function0<@JvmSuppressWildcards GenericAnalyticsController> {
    /**
     * Each invoke builds a new controller; the object registerForShutdown returns is what the
     * caller receives.
     */
    override fun invoke(): GenericAnalyticsController = BriaGraph.registerForShutdown(
        GenericAnalyticsController(
            BriaGraph.application as Context,
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.provisioning,
            BriaGraph.phoneCtrl,
            BriaGraph.phoneCtrlObservable,
            BriaGraph.networkModule,
            BriaGraph.imData
        ), GenericAnalyticsControllerShutdown
    )
}
