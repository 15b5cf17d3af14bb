package com.lanvino.common.controller.contacts.buddy

import android.Manifest
import android.os.Looper
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.contacts.local.PhoneContacts
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.rendator.sdk.SipPresenceApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One buddy list of the XMPP roster's buddies and the phone contacts' SIP buddies, with their
 * presence; a request that arrives through the roster, accepted.
 */
@RunWith(RobolectricTestRunner::class)
class BuddiesTest {
    private val told = CopyOnWriteArrayList<String>()
    private val observer = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {}
        override fun onBuddyPresenceChanged(buddy: Buddy) { told += "${buddy.displayName} ${buddy.presence.status}" }
        override fun onBuddyRemoved(buddy: Buddy) { told += "${buddy.displayName} removed" }
    }

    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun rosterAndContactBuddiesJoinWithTheirPresenceAreFoundAndRemovedAndAcceptedRequestsJoin() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        PhoneContacts.install()
        PhoneContacts.add("8", "Sam", "Sipp")
        BriaGraph.initialize(app)
        // What ContactManager stores for a contact saved with an extension.
        BriaGraph.contactsDB.insertExtension("8", "3001", "example.com", "")
        Host.startControllers(app)
        // The main thread finishes the start (the stored accounts' registration) before any account is added.
        shadowOf(Looper.getMainLooper()).idle()
        val buddies = BriaGraph.buddies
        buddies.observable.attachWeakObserver(observer)

        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        val dan = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "dan", "secret")
        val sip = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "sid", "secret")
        await("accounts registered") { ann.canPerformXmppOperations() && dan.canPerformXmppOperations() && sip.isActive }
        // Carol has no account on this machine, so her subscription stays pending; Dan's is granted,
        // and his account publishes its presence.
        assertEquals(AddNewXmppBuddyResult.OK, BriaGraph.xmppBuddies.addXmppBuddy(ann, "carol", "Carol"))
        assertEquals(AddNewXmppBuddyResult.OK, BriaGraph.xmppBuddies.addXmppBuddy(ann, "dan", "Dan"))
        fun shown() = buddies.allBuddies.map { "${it.displayName} ${it.presence.status}" }
        await("both sides joined") { shown().sorted() == listOf("Carol Blocked", "Dan Available", "Sam Sipp Unknown") }
        val sam = buddies.allBuddies.last() as SipBuddy
        assertEquals(SipChatParticipantKey("", "3001@example.com"), sam.key)
        // The far end of Sam's extension publishes "available" (type 0); it comes through the SIP account on example.com.
        SipPresenceApi.publish("3001@example.com", 0, 0, "at desk")
        await("Sam's presence") { sam.presence == BuddyPresence(EPresenceStatus.Available, "at desk") }
        assertEquals(setOf("Carol Blocked", "Dan Available"), shown().take(2).toSet())
        assertTrue(told.contains("Sam Sipp Available"))

        val carol = buddies.allBuddies.first { it.displayName == "Carol" }
        assertSame(carol, buddies.getBuddyByNewKey(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "ann@example.com", "carol@example.com")))
        assertSame(sam, buddies.getBuddyByNewKey(sam.uniqueIdentifier))
        assertNull(buddies.getBuddyByNewKey(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "ann@example.com", "zoe@example.com")))

        buddies.removeBuddy(sam)
        buddies.removeBuddy(carol)
        assertEquals(listOf("Sam Sipp removed", "Carol removed"), told.filter { it.endsWith("removed") })
        assertNull(BriaGraph.contactsDB.getExtensionData("8"))
        await("only Dan left") { buddies.allBuddies.map { it.displayName } == listOf("Dan") }

        // Ann's adding Dan reached Dan's roster as a request; accepting it puts Ann on Dan's list.
        val requests = BriaGraph.buddyRequests
        await("Ann's request at Dan") { requests.buddyRequestsList.isNotEmpty() }
        val request = requests.buddyRequestsList.single()
        assertEquals(listOf(dan.nickname, "ann@example.com"), listOf(request.accountNickname, request.uri))
        requests.handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Accept)
        await("Ann on Dan's list") { shown().sorted() == listOf("Dan Available", "ann@example.com Available") }
    }
}
