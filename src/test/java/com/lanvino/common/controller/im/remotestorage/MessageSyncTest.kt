/*
 * Checks remote sync of message history both ways between this app and a second SDK remote-sync
 * client connected to the same server address. The second client syncs a message built from an
 * XMPP conversation. It fetches the full range on each poll and collects every fetched item's
 * content in a thread-safe list. Ann's XMPP account is then created here with sync enabled toward
 * that server, and the test waits for the message to be stored locally. Last, it sends one through
 * the chat API and waits for it in the other client's fetches.
 */
package com.lanvino.common.controller.im.remotestorage

import android.os.Looper
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.mapImToXmppSyncItem
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.Host
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents
import com.rendator.sdk.pb.Remotesync.RemoteSyncSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Message history syncs both ways: one synced by another device is stored here, a sent message reaches the server. */
@RunWith(RobolectricTestRunner::class)
class MessageSyncTest {
    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun aSentMessageIsSyncedAndOneFromAnotherDeviceIsStored() {
        val app = RuntimeEnvironment.getApplication()
        BriaGraph.initialize(app)
        // The feature flag is set before startMessaging, so the start already sees it on.
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, true)
        Host.startMessaging(app)
        // The start builds the sync module with the other non-critical components, before Ann signs in.
        val module = BriaGraph::class.java.getDeclaredField("remoteSyncMessagesModule\$delegate").apply { isAccessible = true }
        // isInitialized is true only once the start itself has built the module, which must happen
        // before Ann's account exists.
        await("the sync module started") { (module.get(BriaGraph) as Lazy<*>).isInitialized() }
        val server = "wss://sync.example/ann"

        // Ann's other device, connected to the same server.
        val fetched = CopyOnWriteArrayList<String>()
        // The proxy handler acts only on onFetchRangeComplete, whose second argument carries the
        // fetched items.
        val other = SipRemoteSyncApi.get(SipPhoneAndroid(app)).Create(Proxy.newProxyInstance(javaClass.classLoader,
                arrayOf(SipRemoteSyncHandler::class.java)) { _, method, args ->
            if (method.name == "onFetchRangeComplete") fetched += (args[1] as RemoteSyncEvents.FetchRangeCompleteEvent).itemsList.map { it.content }
            null
        } as SipRemoteSyncHandler)
        other.ConfigureSettings(RemoteSyncSettings().apply {
            webSocketSettings.webSocketURL = server
            password = "secret"
            // The accounts entry names Ann's XMPP address, so both clients share one history on
            // the server.
            accounts = listOf("xmpp:ann@example.com")
        })
        other.Connect()

        val toDan = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "ann@example.com", "dan@example.com")
        // The other device sends one and syncs it, as the app does there.
        val conversation = ImConversationData.ImConversationDataBuilder().setType(ChatType.XMPP.typeId)
                .setParticipants(toDan).setRemoteKey(toDan).setAccountId("ann@example.com").setDisplayName("").createImConversationData()
        val message = InstantMessageData.InstantMessageDataBuilder().setStatus(ImStatusData.OUTGOING_SENT).setMessage("sent elsewhere")
                .setExternalId("other-1").setXmppThreadId("t1").setRemoteAddress("dan@example.com")
                .setTime(System.currentTimeMillis()).setModTime(System.currentTimeMillis()).createInstantMessageData()
        // mapImToXmppSyncItem turns the message and its conversation into the item the app itself
        // would sync.
        other.syncItem(mapImToXmppSyncItem(message, conversation))
        // Results arrive through the handler above, not as a return value, so each wait calls
        // fetch again on every poll.
        fun fetch() = other.fetchRangeRevision(0, 0, listOf(0), "", "xmpp:ann@example.com", false, 0, 0, true)
        await("the other device's message on the server") { fetch(); "sent elsewhere" in fetched }

        // Ann signs in here; the sync's first fetch on connect brings the message and drops local conversations the server lacks.
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret",
                EAccountSetting.RemoteSyncEnabled to true, EAccountSetting.RemoteSyncServer to server,
                EAccountSetting.RemoteSyncPassword to "secret")
        Host.otherDevice(app, "dan").enable()
        await("Ann connected") { ann.canPerformXmppOperations() }
        val imData = BriaGraph.imData
        await("the other device's message stored") {
            imData.getConversationByRemoteKeyAndType(toDan, ChatType.XMPP.typeId)?.let {
                imData.getNMessageWithOffsetForConversation(it.id, 0, 10).any { m -> m.message == "sent elsewhere" }
            } == true
        }
        val stored = imData.getNMessageWithOffsetForConversation(imData.getConversationByRemoteKeyAndType(toDan, ChatType.XMPP.typeId)!!.id, 0, 10)
        // The stored copy keeps the OUTGOING_SENT status it had on the other device.
        assertEquals(listOf("sent elsewhere" to ImStatusData.OUTGOING_SENT), stored.filter { it.message == "sent elsewhere" }.map { it.message to it.status })

        BriaGraph.chatApi.sendMessage(ParticipantsSet(listOf(Participant(toDan))), "sent here", ChatType.XMPP, toDan)
        // Seeing "sent here" in the other client's fetch shows the app pushed its own sent message
        // to the server.
        await("the sent message on the server") { fetch(); "sent here" in fetched }
    }
}
