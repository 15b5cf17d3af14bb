/*
 * Builds BillingCtrl from application, settings and licenseController, and registers destroy() to
 * run when the graph shuts down.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.billing.BillingCtrl

/**
 * Produces [BillingCtrl]
 */
internal object BillingCtrlProvider : () -> BillingCtrl {
    override fun invoke(): BillingCtrl = with(BriaGraph) {
        BillingCtrl(application, settings, licenseController)
            .registerForShutdown { it.destroy() }
    }
}
