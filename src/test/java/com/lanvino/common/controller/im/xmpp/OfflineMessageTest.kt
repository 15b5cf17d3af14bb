/*
 * Checks that an XMPP message written while the account has no network is stored as pending and
 * then delivered once the network returns. A second device built by Host records the text of every
 * new message it receives through a reflective handler. The test first sends one message online to
 * create the conversation, then drops the network, sends again, restores the network, re-enables
 * the other device and waits for both texts in order. The steps must run in this order because the
 * offline send reuses the conversation that the first send created.
 */
package com.lanvino.common.controller.im.xmpp

import android.net.ConnectivityManager
import android.os.Looper
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.Host
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** A message typed while the account is offline is queued, and sent once the account is back. */
@RunWith(RobolectricTestRunner::class)
class OfflineMessageTest {
    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun aMessageQueuedOfflineIsSentOnReconnect() {
        val app = RuntimeEnvironment.getApplication()
        Host.startMessaging(app)
        BriaGraph.networkModule.init()
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        // Thread-safe list, appended to by the handler and read by the awaits.
        val heard = CopyOnWriteArrayList<String>()
        val dan = Host.otherDevice(app, "dan")
        // The proxy implements XmppChatHandler without writing out each method: only onNewMessage
        // is recorded, taking the event from the second argument, and every call returns null.
        XmppApiChat.get(dan).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppChatHandler::class.java)) { _, method, args ->
            if (method.name == "onNewMessage") heard += (args[1] as XmppChatEvents.NewMessageEvent).messageContent
            null
        } as XmppChatHandler)
        dan.enable()
        await("Ann connected") { ann.canPerformXmppOperations() }
        val toDan = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "ann@example.com", "dan@example.com")
        BriaGraph.chatApi.sendMessage(ParticipantsSet(listOf(Participant(toDan))), "hello", ChatType.XMPP, toDan)
        await("Dan to hear the first") { heard.isNotEmpty() }
        val imData = BriaGraph.imData
        // The first send created this conversation, so it exists here; the offline send below goes
        // to it directly.
        val conversation = imData.getConversationByRemoteKeyAndType(toDan, ChatType.XMPP.typeId)!!

        // Kept so the same network can be restored after the outage.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        Host.network(null)
        await("Ann offline") { ann.state == ERegistrationState.RegistrationFailed }
        BriaGraph.chatApi.sendMessage(conversation, "sent while offline")
        // Null while the text is not among the first ten messages of the conversation.
        fun statusOf(text: String) = imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).firstOrNull { it.message == text }?.status
        // Pending, not failed: the message waits in the store until the account can send again.
        await("the message queued") { statusOf("sent while offline") == ImStatusData.OUTGOING_PENDING }

        Host.network(network)
        // Dan's device lost the same network, and signs in again.
        dan.enable()
        // Two entries mean the queued message arrived after "hello"; the next line checks their
        // order.
        await("Dan to hear the queued message") { heard.size == 2 }
        assertEquals(listOf("hello", "sent while offline"), heard)
        // Ann's stored copy moves from pending to sent only after delivery.
        await("Ann's copy sent") { statusOf("sent while offline") == ImStatusData.OUTGOING_SENT }
    }
}
