/*
 * Builds SipBuddyPresenceController from accounts and sipBuddyAccounts, and SipBuddiesProvider
 * then passes it into SipBuddies. No teardown is registered.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.SipBuddyPresenceController

/**
 * Produces [SipBuddyPresenceController]
 */
internal object SipBuddyPresenceControllerProvider : () -> SipBuddyPresenceController {
    override fun invoke(): SipBuddyPresenceController = with(BriaGraph) {
        SipBuddyPresenceController(accounts, sipBuddyAccounts)
    }
}
