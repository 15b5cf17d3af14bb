/*
 * Drives the instant-message store on a Robolectric application with real settings, accounts and a
 * single-thread executor, then checks that writes made through it show up in its getters. The
 * store applies writes in the background, so each check after an add or update polls with waitFor
 * instead of reading at once. Accounts reaches the store only through a supplier, so the store
 * field can be filled in the initializer after accounts is built. tearDown releases the store,
 * then the executor, then the settings.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.migrate.MigrateCtrl
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.javashims.JavaSupplier
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.rendator.sdk.android.SipPhoneAndroid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The message store, its conversations and their read state. */
@RunWith(RobolectricTestRunner::class)
class ImDataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)
    private val executor = SingleThreadScheduledAndLoggedExecutor.create()
    /**
     * lateinit because the supplier handed to Accounts reads this field only when called, and init
     * assigns it right after accounts is built.
     */
    private lateinit var imData: ImData
    // As the providers build them (AccountsProvider, MigrateCtrlProvider, ImDataProvider).
    private val accounts = Accounts(app, SipPhoneAndroid(app), settings, NetworkModule(app, settings), BrandedStrings(),
            XmppRosterEventAggregator(), XmppVCardEventAggregator(), JavaSupplier { imData })
    init {
        imData = ImData.getInstance(app, settings.owner, settings, accounts, executor, MigrateCtrl(app, settings, accounts),
                RxSettings(settings), GroupChat(settings), app)
    }

    @After
    fun tearDown() {
        // Order is store, then executor, then settings: the reverse of construction, since the
        // store was built on the other two.
        imData.destroy()
        executor.shutdownNow()
        settings.destroy()
    }

    /**
     * Polls cond every 20 ms for up to 20 000 ms; on timeout fail throws, so a normal return
     * always means cond held.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            Thread.sleep(20)
        }
    }

    /**
     * Builds an unsaved message with conversation id -1, so the store must place it: either from a
     * buddy key passed with it, or from an id set afterwards, as done for out-1.
     */
    private fun message(status: Int, externalId: String) = InstantMessageData.InstantMessageDataBuilder().setStatus(status)
            .setMessage("hello").setExternalId(externalId).setRemoteAddress("bob@example.com").setConversationId(-1L)
            .setTime(1000).setModTime(1000).createInstantMessageData()

    @Test
    fun messageWaitsForItsConversationThenCountsUnreadUntilTheConversationIsRead() {
        val key = BuddyKeyUtils.getNewBuddyKey(com.lanvino.common.controller.settings.branding.EAccountType.Xmpp,
                "me@example.com", "bob@example.com")
        // A message that arrives before its conversation is stored once the conversation is.
        imData.addMessage(message(ImStatusData.INCOMING_UNREAD, "in-1"), key)
        // Right after addMessage, with no matching conversation, the message cannot be found: it
        // is held back, not stored.
        assertNull(imData.getMessageByExternalId("in-1"))
        val conversation = ImConversationData.ImConversationDataBuilder().setType(ChatType.XMPP.typeId)
                .setAccountId("me@example.com").setParticipants(key).setRemoteKey(key).setDisplayName("Bob")
                .setModTime(500).createImConversationData()
        // The blocking add returns the new row id at once, and the lookup by remote key and type
        // must give the same id.
        val id = imData.addConversationBlocking(conversation)
        assertEquals(id, imData.getConversationByRemoteKeyAndType(key, ChatType.XMPP.typeId)!!.id)
        // Once the conversation exists, the held message is stored with its id in the background,
        // so this polls.
        waitFor("waiting message stored") { imData.getMessageByExternalId("in-1") != null }
        assertEquals(id, imData.getMessageByExternalId("in-1")!!.conversationId)

        val outgoing = message(ImStatusData.OUTGOING_PENDING, "out-1").apply { conversationId = id }
        imData.addMessage(outgoing)
        waitFor("outgoing stored") { imData.getMessageByExternalId("out-1") != null }
        val stored = imData.getMessageByExternalId("out-1")!!
        // The status change goes through updateMessage on the fetched copy; an outgoing message
        // does not count as unread below.
        stored.status = ImStatusData.OUTGOING_SENT
        imData.updateMessage(stored)
        waitFor("outgoing sent") { imData.getMessageByExternalId("out-1")?.status == ImStatusData.OUTGOING_SENT }

        // Only in-1 is INCOMING_UNREAD, so both the per-conversation and the one-to-one unread
        // counts are 1.
        assertEquals(1, imData.getNumberOfUnreadMessagesForConversation(id))
        assertEquals(1, imData.getNumberOfOneToOneUnreadMessages())
        assertEquals(listOf("out-1", "in-1"), imData.getNMessageWithOffsetForConversation(id, 0, 10).map { it.externalId })
        // markMessagesRead flips in-1 to INCOMING_READ in the background; the one-to-one unread
        // count then drops to 0.
        imData.markMessagesRead(id)
        waitFor("read") { imData.getMessageByExternalId("in-1")?.status == ImStatusData.INCOMING_READ }
        assertEquals(0, imData.getNumberOfOneToOneUnreadMessages())

        // Removing drops the messages; with remote sync on (the default) the row stays, flagged deleted.
        imData.removeConversation(imData.getConversationById(id)!!)
        // getConversationById still returns the row, so the !! holds; only its deleted flag
        // changes, while its messages are gone.
        waitFor("conversation removed") { imData.getConversationById(id)!!.isDeleted }
        assertNull(imData.getMessageByExternalId("in-1"))
    }
}
