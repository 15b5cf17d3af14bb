/*
 * Builds a PttCallHead from the application, permission checker, system services, contacts, XMPP
 * buddies and PTT conversations in BriaGraph. Unlike PttChannels, it is not registered for
 * shutdown here.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttCallHead

/**
 * Produces [PttCallHead]
 */
internal object PttCallHeadProvider : () -> PttCallHead {
    override fun invoke() = PttCallHead(
        BriaGraph.application,
        BriaGraph.permissionChecker,
        BriaGraph.systemServices,
        BriaGraph.contactsApi,
        BriaGraph.xmppBuddies,
        BriaGraph.pttConversations
    )
}
