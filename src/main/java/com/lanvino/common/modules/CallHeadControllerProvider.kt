package com.lanvino.common.modules

import android.content.Context
import com.lanvino.common.controller.callhead.CallHeadController
import com.lanvino.common.javashims.JavaSupplier

/**
 * Each call builds a new controller and passes it to registerForShutdown with
 * CallHeadsShutdown as its teardown.
 */
internal object CallHeadControllerProvider :
    Function0<@JvmSuppressWildcards CallHeadController> {
    override fun invoke(): CallHeadController = BriaGraph.registerForShutdown(
        CallHeadController(
            BriaGraph.application as Context,
            BriaGraph.settings,
            BriaGraph.phoneCtrl,
            JavaSupplier(CallHeadsContactsSearch(BriaGraph))
        ), CallHeadsShutdown
    )
}
