/*
 * An end-to-end test of the local web API. It starts the main app with an annual licence, creates
 * a SIP account and an XMPP account, and waits both for registration and for a listener on port
 * 8000. A WebSocket client then connects, and access is granted by firing the Accept action of the
 * notification. After that, each step sends one request through ask and checks the answer text
 * against the phone controller's state. The client's onMessage is the only producer for the
 * received queue, and ask is its only consumer. ask relies on the client being connected and
 * access accepted, which is why the setup runs in that order.
 */
package com.lanvino.common.briaapi

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.rendator.sdk.LoopbackParty
import com.rendator.sdk.SipConversationApi
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue

/**
 * A client of the local web API, let in through the notification, lists the accounts,
 * looks up a chat contact, sees a call ringing and transfers it, places, holds and ends a call, selects its audio
 * output and calls the voicemail.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class WebApiTest {
    /**
     * Every incoming message is queued here: answers start with "HTTP/1.1", and all other messages
     * are events.
     */
    private val received = LinkedBlockingQueue<String>()
    /**
     * The handshake carries the same User-Agent that each request later repeats in its headers.
     */
    private val client = object : WebSocketClient(URI("ws://127.0.0.1:8000"), mapOf("User-Agent" to "MyApplication")) {
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received += message }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}
    }

    /** Sends a request as the client writes it and returns the answer (events in between are skipped). */
    private fun ask(route: String, body: String?): String {
        // The request is a request line, the headers and an optional XML body with a prolog. When
        // body is null, only the header block is sent.
        client.send("GET $route\nUser-Agent: MyApplication\nTransaction-ID: T1\nContent-Type: application/xml\n" +
                (body?.let { "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n$it" } ?: ""))
        var answer: String? = null
        Host.await("the answer to $route") {
            // Each check takes at most one queued message. A message that is not an answer is
            // dropped and ends the loop, so the check fails and the next check reads the next
            // message. An answer sets answer and stops the loop.
            while (answer == null) answer = received.poll()?.takeIf { it.startsWith("HTTP/1.1") } ?: break
            answer != null
        }
        return answer!!
    }

    @Test
    fun aClientPlacesHoldsAndEndsACallAndListsTheAccounts() {
        Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
        val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "phone", "secret",
                EAccountSetting.AccountName to "phone", EAccountSetting.VMNumber to "*97")
        val chat = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "chat", "secret")
        Host.await("the accounts registered") { account.isActive && chat.canPerformXmppOperations() }
        // Connecting before the server listens would fail, so the test first waits until a plain
        // TCP connect to the port succeeds.
        Host.await("the API's server") { runCatching { Socket("127.0.0.1", 8000).close() }.isSuccess }
        assertTrue(client.connectBlocking())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var accept: Intent? = null
        // The test searches the actions of every posted notification for the one titled with the
        // Accept string, and takes the intent saved in that action's PendingIntent.
        Host.await("the access notification") {
            accept = notifications.allNotifications.flatMap { it.actions?.toList().orEmpty() }
                    .firstOrNull { it.title == app.getString(R.string.tAccept) }?.let { shadowOf(it.actionIntent).savedIntent }
            accept != null
        }
        // The accept intent is delivered to the service as a start command, which lets this client
        // use the API.
        Host.service.withIntent(accept).startCommand(0, 2)

        // The match includes the exact indentation and line breaks of the XML, so a change in
        // formatting fails it.
        assertTrue(ask("/status", "<status><type>account</type><accountType>sip</accountType></status>").contains(
                "<accountName>phone</accountName>\n      <accountId>${account.id}</accountId>\n      <type>sip</type>\n" +
                "      <enabled>true</enabled>\n      <registered>true</registered>"))
        // A request of headers alone is answered too: the handler refuses its missing body.
        val bare = ask("/showHistory", null)
        // The Transaction-ID of the request is echoed back even in the error answer.
        assertTrue(bare, bare.startsWith("HTTP/1.1 400 Bad Request") && bare.contains("Transaction-ID: T1"))

        // A chat buddy looked up by its address gives that address.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        BriaGraph.xmppBuddies.addXmppBuddy(chat, "bud", "Bud")
        // Adding the buddy completes asynchronously, so the lookup waits until exactly one buddy
        // is listed.
        Host.await("the buddy") { BriaGraph.xmppBuddies.allBuddies.size == 1 }
        val buddy = ask("/status", "<status><type>contact</type><email>bud@example.com</email></status>")
        assertTrue(buddy, buddy.contains("<jid>bud@example.com</jid>") &&
                buddy.contains("<presenceAddress>bud@example.com</presenceAddress>"))

        // A ringing call is reported as ringing, under its caller's name; once answered it is transferred.
        val phone = BriaGraph.phoneCtrl
        val erin = LoopbackParty.callIn(SipConversationApi.get(account.sdkSipAccount), "4001@example.com", "Érin")
        // The incoming call is visible to the API only once the controller has it.
        Host.await("Erin ringing") { phone.incomingCall != null }
        val status = "<status><type>call</type></status>"
        val ringing = ask("/status", status)
        assertTrue(ringing, ringing.contains("<number>4001</number>\n            <displayName>Érin</displayName>\n" +
                "            <state>ringing</state>"))
        // Its Content-Length counts the body's UTF-8 bytes, the "É" being two.
        assertTrue(ringing, ringing.contains("Content-Length: ${ringing.substringAfter("\n\n").toByteArray().size}\n"))
        phone.incomingVoipCallAccepted(phone.incomingCall!!.callId)
        Host.await("Erin answered") { erin.isAnswered }
        // The single call in the list is the answered incoming one.
        assertTrue(ask("/transferCall", "<transferCall><callId>${phone.callListCopy.single().callId}</callId>" +
                "<target>2002</target></transferCall>").startsWith("HTTP/1.1 200 OK"))
        Host.await("Erin transferred") { phone.callCount == 0 }
        assertEquals(listOf("sip:2002@example.com"), erin.transferTargets)

        assertTrue(ask("/call", "<dial type=\"audio\"><number>2001</number><suppressMainWindow>false</suppressMainWindow></dial>")
                .startsWith("HTTP/1.1 200 OK"))
        // The test waits until the list holds exactly one call and that call is confirmed.
        Host.await("the call answered") { phone.callListCopy.singleOrNull()?.callState == ECallStates.STATE_CONFIRMED }
        val id = phone.callListCopy.single().callId
        assertTrue(ask("/status", status).contains("<id>$id</id>\n      <holdStatus>offHold</holdStatus>"))

        // With an earpiece the call starts there, and the client selects the speaker as its output.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        assertTrue(ask("/selectAudioDevices", "<devices><device><name>Speaker</name><id>1</id><type>output</type>" +
                "<role>speaker</role></device></devices>").startsWith("HTTP/1.1 200 OK"))
        assertEquals(EPhoneAudioOutput.eSpeakerPhone, phone.getPhoneAudioOutput())
        // With the speaker turned off the earpiece is in use, and the device list marks it selected.
        assertTrue(ask("/audioProperties", "<audioProperties><mute>disabled</mute><speakerMute>disabled</speakerMute>" +
                "<speaker>disabled</speaker><volume type=\"speaker\">50</volume></audioProperties>").startsWith("HTTP/1.1 200 OK"))
        val devices = ask("/status", "<status><type>audioDevices</type></status>")
        assertTrue(devices, devices.contains("<selected role=\"earpiece\">true</selected>"))

        assertTrue(ask("/hold", "<holdCall><callId>$id</callId></holdCall>").startsWith("HTTP/1.1 200 OK"))
        // The hold is applied asynchronously, so the test polls the call's onHold flag.
        Host.await("the call held") { phone.getCall(id)?.onHold == true }
        val held = ask("/status", status)
        assertTrue(held, held.contains("<holdStatus>localHold</holdStatus>") && held.contains("<number>2001</number>"))

        assertTrue(ask("/end", "<endCall><callId>$id</callId></endCall>").startsWith("HTTP/1.1 200 OK"))
        Host.await("the call ended") { phone.callCount == 0 }
        // Everything before the end of the XML prolog is stripped, and with no calls left, the
        // status is a single empty element.
        assertEquals("<status type=\"call\"/>", ask("/status", status).substringAfter("?>\n"))

        // The whole call history holds the missed calls too.
        BriaGraph.callLogApi.put(CallLogEntity(number = "3003", callType = CallType.MISSED)).blockingGet()
        val history = ask("/status", "<status><type>callHistory</type><count>10</count><entryType>all</entryType></status>")
        // The earlier incoming call also appears in the history, next to the missed call inserted
        // here.
        assertTrue(history, history.contains("<number>3003</number>") && history.contains("<number>4001</number>"))

        // The voicemail is called for the account.
        assertTrue(ask("/checkVoiceMail", "<checkVoiceMail><accountId>${account.id}</accountId>" +
                "<suppressMainWindow>true</suppressMainWindow></checkVoiceMail>").startsWith("HTTP/1.1 200 OK"))
        // The voicemail call dials the VMNumber that was given when the account was created.
        assertEquals("*97", phone.callListCopy.single().remoteUser)
    }
}
