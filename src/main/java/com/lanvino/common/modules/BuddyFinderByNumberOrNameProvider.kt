/*
 * Builds BuddyFinderByNumberOrName over both buddy sources read from BriaGraph, xmppBuddies and
 * sipBuddies, and registers no shutdown step.
 */
package com.lanvino.common.modules

import com.lanvino.common.buddy.BuddyFinderByNumberOrName

/**
 * Produces [BuddyFinderByNumberOrName]
 */
internal object BuddyFinderByNumberOrNameProvider : () -> BuddyFinderByNumberOrName {
    override fun invoke(): BuddyFinderByNumberOrName = with(BriaGraph) {
        BuddyFinderByNumberOrName(xmppBuddies, sipBuddies)
    }
}
