/*
 * Checks BuddyRequests on its own: requests are added per account, answered one at a time, dropped
 * for one account or accepted all together, and each answer except Ignore reaches the observers of
 * acknowledgeSubscriptionRequestObservable. Counts from requestCountObservable show the list
 * growing and shrinking by one at each step, and that an address already present is not added
 * again. A second test runs BuddyAvailability.Online and All over XMPP and SIP buddies in
 * different presence states.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest.EXmppResponseType
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.xmpp.BareJid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Buddy requests answered through the roster, and the online filter. */
@RunWith(RobolectricTestRunner::class)
class BuddyRequestsTest {
    @Test
    fun acceptAndBlockReachTheRosterIgnoreOnlyDropsAndRepeatsAreNotCounted() {
        val requests = BuddyRequests()
        val roster = mutableListOf<String>()
        // Held here: the observable keeps its observers weakly, as XmppBuddies holds its own.
        val acknowledger = object : BuddyRequests.IAcknowledgeSubscriptionRequest {
            override fun acknowledgeSubscriptionRequest(request: BuddyRequest, response: EXmppResponseType) {
                roster += "${request.uri}:$response"
            }
        }
        requests.acknowledgeSubscriptionRequestObservable.attachWeakObserver(acknowledger)
        val counts = mutableListOf<Int>()
        // The first value, 0, comes on subscribing, before any request is added.
        requests.requestCountObservable.subscribe { counts += it.allRequests }

        listOf("a", "b", "c", "d").forEach { requests.addBuddyRequest(BuddyRequest("X", "$it@example.com", it)) }
        // The same address as "a" in another case: it is not added, so the list holds five, not
        // six, and no count is emitted for it.
        requests.addBuddyRequest(BuddyRequest("X", "A@EXAMPLE.COM", null))
        requests.addBuddyRequest(BuddyRequest("Y", "z@example.com", null))
        assertEquals(5, requests.buddyRequestsList.size)

        // Index 0 is "a"; Ignore removes it without reaching the roster. "b" then moves to index 0
        // and is blocked.
        requests.handleXmppResponse(requests.buddyRequestsList[0], EXmppResponseType.Ignore)
        requests.handleXmppResponse(requests.buddyRequestsList[0], EXmppResponseType.Block)
        // Drops "z", the only request of account Y, without reaching the roster.
        requests.removeRequestsOfAccount("Y")
        // Accepts "c" and "d", one roster call each.
        requests.acceptAllBuddyRequests()
        assertEquals(listOf("b@example.com:Block", "c@example.com:Accept", "d@example.com:Accept"), roster)
        // 0, then 1 to 5 for a, b, c, d and z, then down by one for the ignore, the block, the
        // account removal and each of the two accepts.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0), counts)
    }

    @Test
    fun onlineFilterKeepsBuddiesWhosePresenceShowsThemReachable() {
        // A null status leaves the buddy's default presence, which the Online filter rejects.
        fun xmpp(status: EPresenceStatus?) = XmppBuddy(XmppChatParticipantKey("X", BareJid.from("bob@example.com")!!))
                .apply { status?.let { presence = BuddyPresence(it, null) } }
        val away = xmpp(EPresenceStatus.Away)
        val sip = SipBuddy(SipChatParticipantKey("S", "sip:100@example.com")).apply { presence = BuddyPresence(EPresenceStatus.OnThePhone, "") }
        val hidden = listOf(xmpp(null), xmpp(EPresenceStatus.Offline), xmpp(EPresenceStatus.AppearOffline),
                xmpp(EPresenceStatus.Blocked), xmpp(EPresenceStatus.PendingAuthorization), xmpp(EPresenceStatus.Unknown))
        // Only Away and OnThePhone pass Online, and filter keeps their input order.
        assertEquals(listOf(away, sip), (hidden + away + sip).filter { BuddyAvailability.Online.accept(it) })
        // All accepts all eight, whatever the presence.
        assertEquals(8, (hidden + away + sip).count { BuddyAvailability.All.accept(it) })
    }
}
