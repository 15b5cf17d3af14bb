/*
 * Builds MigrateCtrl from application, settings and accounts. SipBuddiesProvider passes its
 * observable on to SipBuddies.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.migrate.MigrateCtrl

/**
 * Produces [MigrateCtrl]
 */
internal object MigrateCtrlProvider : () -> MigrateCtrl {
    override fun invoke(): MigrateCtrl = with(BriaGraph) {
        MigrateCtrl(application, settings, accounts)
    }
}
