/*
 * Runs a number lookup through the whole app graph with every source filled: a SIP account's
 * voicemail number, the phone contacts provider, the XMPP buddy list, an LDAP directory, and a
 * friends address book served over HTTP on a local port. The test starts the controllers,
 * registers a SIP and an XMPP account, waits until each source has loaded, then asks
 * startContactsSearch about six numbers and checks which source answered and with what name. The
 * HTTP server is stopped in finally, so a failing assertion still frees its port.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.os.Looper
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** Who is this number. Voicemail, phone contacts, buddies, LDAP and Genband friends are asked in turn. */
@RunWith(RobolectricTestRunner::class)
class ContactFetcherTest {
    @Test
    fun theFirstSourceThatKnowsTheNumberAnswersAndTheOthersAreAskedInOrder() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        PhoneContacts.install()
        PhoneContacts.add("7", "Pat", "Local")
        // The Genband address book, served on this machine.
        val book = listOf("2002", "4001").joinToString("", "<entries>", "</entries>") {
            "<entry><nickname>n$it</nickname><primaryContact>$it@example.com</primaryContact>" +
                    "<firstName>Gen</firstName><lastName>$it</lastName></entry>"
        }.toByteArray()
        // Port 0 lets the system pick a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/addressbook/") {
            // The length is sent up front from the byte array, and the body stream is closed after
            // writing so the exchange completes.
            it.sendResponseHeaders(200, book.size.toLong())
            it.responseBody.use { out -> out.write(book) }
        }
        server.start()
        try {
            BriaGraph.initialize(app)
            val settings = BriaGraph.settings
            // Set before startControllers, so the start sees the friends book and LDAP server
            // configured.
            settings.set(ESetting.FeatureGenband, true)
            settings.set(ESetting.GenbandAddressBookServer, "http://127.0.0.1:${server.address.port}")
            settings.set(ESetting.LdapServer, "ldap.example.com")
            Host.startControllers(app)
            val sip = AccountsKit.create(BriaGraph.accounts, settings, EAccountType.Sip, "ann", "secret",
                    EAccountSetting.VMNumber to "2001")
            val xmpp = AccountsKit.create(BriaGraph.accounts, settings, EAccountType.Xmpp, "ann", "secret")
            await("accounts registered") { sip.isActive && xmpp.canPerformXmppOperations() }
            // Pat's softphones, as ContactManager stores them.
            BriaGraph.contactsDB.insertSoftphone("7", "2001")
            BriaGraph.contactsDB.insertSoftphone("7", "5001")
            BriaGraph.xmppBuddies.addXmppBuddy(xmpp, "5001", "Bud 5001")
            BriaGraph.xmppBuddies.addXmppBuddy(xmpp, "3001", "Bud 3001")
            val ldap = BriaGraph.ldapModule!!
            ldap.connect()
            // Polled because buddies, LDAP entries and the friends book all load asynchronously;
            // 4001 is checked because the friends book holds it and no earlier source does.
            await("sources filled") {
                BriaGraph.xmppBuddies.allBuddies.size == 2 && ldap.ldapList.size == 3 &&
                        BriaGraph.genbandContactModule!!.getFriendContactByPrimaryAddress("4001@example.com") != null
            }

            // synchronous() returns the first match or null, rendered as its type and display
            // name.
            fun who(number: String) = BriaGraph.startContactsSearch().byNumber(number).synchronous()?.let { "${it.type} ${it.displayName}" }
            // 2001: voicemail and Pat; 5001: Pat and a buddy; 3001: a buddy and LDAP's Grace; 2002: LDAP's Alan and Genband.
            assertEquals(listOf("VOICE_MAIL ${app.getString(R.string.tVoiceMail)}", "LOCAL Pat Local", "BUDDY Bud 3001",
                    "LDAP Alan Mathers", "GENBAND_FRIEND Gen 4001", null),
                    listOf("2001", "5001", "3001", "2002", "4001", "6001").map { who(it) })
        } finally {
            server.stop(0)
        }
    }

    /**
     * Idles the main looper before each check, so work posted to it runs between polls.
     */
    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }
}
