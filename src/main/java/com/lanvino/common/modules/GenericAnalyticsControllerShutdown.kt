package com.lanvino.common.modules

import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController

internal object GenericAnalyticsControllerShutdown : (GenericAnalyticsController) -> Unit {
    /**
     * Releases the GenericAnalyticsController through destroy() at graph shutdown.
     */
    override fun invoke(it: GenericAnalyticsController) = it.destroy()
}
