/*
 * Builds BuddyRequests through its no-argument constructor and registers no teardown for it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.BuddyRequests

/**
 * Produces [BuddyRequests]
 */
internal object BuddyRequestsProvider : () -> BuddyRequests {
    override fun invoke(): BuddyRequests = with(BriaGraph) {
        BuddyRequests()
    }
}
