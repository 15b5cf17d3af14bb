/*
 * Builds GoodReviewDriver from settings plus four values: the app version, the call-quality
 * observable, the debug-mode flag and the base license type. It registers shutdown() for graph
 * shutdown. The version, debug flag and license type are read once, when invoke runs.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.util.Utils

/**
 * Produces [GoodReviewDriver]
 */
internal object GoodReviewDriverProvider : () -> GoodReviewDriver {
    override fun invoke(): GoodReviewDriver = with(BriaGraph) {
        GoodReviewDriver(
            settings,
            Utils.Build.getVersion(application),
            GoodCallQualityProvenObservable.observable,
            ClientConfig.get().isDebugMode,
            LicenseUtil.getAppBaseLicenseType(application),
        ).registerForShutdown { it.shutdown() }
    }
}
