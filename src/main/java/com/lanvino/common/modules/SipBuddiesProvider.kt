/*
 * Builds SipBuddies from application, settings, the SIP buddy presence controller, migrateCtrl's
 * observable and contactsDB, and registers shutdown() for graph shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.SipBuddies

/**
 * Produces [SipBuddies]
 */
internal object SipBuddiesProvider : () -> SipBuddies {
    override fun invoke(): SipBuddies = with(BriaGraph) {
        SipBuddies(application, settings, sipBuddyPresenceController, migrateCtrl.observable, contactsDB)
            .registerForShutdown { it.shutdown() }
    }
}
