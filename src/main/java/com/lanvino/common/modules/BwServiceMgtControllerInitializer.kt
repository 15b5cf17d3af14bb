/*
 * Builds a new BWServiceMgtController on each invoke from BriaGraph's application, settings,
 * accounts, provisioning, network module and toaster.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.bw.BWServiceMgtController

internal object BwServiceMgtControllerInitializer : () -> BWServiceMgtController {

    override fun invoke(): BWServiceMgtController =

        BWServiceMgtController(
            BriaGraph.application,
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.provisioning,
            BriaGraph.networkModule,
            BriaGraph.toaster
        )
}
