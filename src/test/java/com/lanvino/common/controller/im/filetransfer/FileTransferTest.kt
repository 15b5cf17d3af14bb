/*
 * Tests file transfer over XMPP between Ann, set up through the account controller, and Dan, a
 * second SDK device whose transfer handler is a reflective proxy. Ann sends a file into a
 * one-to-one conversation. For each incoming offer the proxy accepts every item into one fixed
 * file, and the test follows Ann's message to OUTGOING_FT_SENT. Dan then sends photos back; each
 * is found as the incoming message in the conversation, accepted through the chat API and checked
 * on disk. Last, a send with the account disabled must report false.
 */
package com.lanvino.common.controller.im.filetransfer

import android.app.NotificationManager
import android.os.Looper
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.Host
import com.rendator.sdk.XmppApiFileTransfer
import com.rendator.sdk.XmppFileTransfer
import com.rendator.sdk.handler.XmppFileTransferHandler
import com.rendator.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy

/** A file sent in a conversation reaches the far end and its message ends sent; one sent back is received once accepted. */
@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun aSentFileArrivesAndItsMessageEndsSent() {
        val app = RuntimeEnvironment.getApplication()
        Host.startMessaging(app)
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        // Dan is the far end, on another device: the test signs him in to the SDK stand-in and takes the file for him.
        val received = File(app.cacheDir, "dan/menu.txt")
        val dan = Host.otherDevice(app, "dan")
        XmppApiFileTransfer.get(dan).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppFileTransferHandler::class.java)) { _, method, args ->
            val offer = args?.getOrNull(1) as? XmppFileTransferEvents.NewFileTransferEvent
            // offer is null for callbacks whose second argument is not a NewFileTransferEvent. The
            // method-name test runs first, so the !! is reached only for that event.
            if (method.name == "onNewFileTransferEvent" && offer!!.fileTransferType == 1200) { // an incoming one
                val transfer = args[0] as XmppFileTransfer
                offer.fileItemsList.forEach {
                    // Every item is accepted into the same target file before the transfer as a
                    // whole is accepted.
                    transfer.getXmppFileTransferItem(it.fileTransferItemHandle).acceptItem(received)
                }
                transfer.accept()
            }
            null
        } as XmppFileTransferHandler)
        dan.enable()
        await("Ann connected") { ann.canPerformXmppOperations() }

        val chatApi = BriaGraph.chatApi
        val toDan = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "ann@example.com", "dan@example.com")
        val conversation = chatApi.initImConversation(ParticipantsSet(listOf(Participant(toDan)))).imConversationData!!
        val menu = File(app.filesDir, "menu.txt").apply { writeText("soup, bread, salad") }
        // blockingFirst waits for the first Boolean the send emits, which must be true.
        assertTrue(chatApi.sendFiles(arrayOf(FileInfo.FilePath(menu.path)), conversation.id).blockingFirst())

        await("the file at Dan") { received.isFile && received.readText() == "soup, bread, salad" }
        val imData = BriaGraph.imData
        await("Ann's message sent") {
            // The conversation holds only this message, so singleOrNull stays null until it is
            // stored; after that its status is polled.
            imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).singleOrNull()?.status == ImStatusData.OUTGOING_FT_SENT
        }
        // The sent message keeps the path of the local source file.
        assertEquals(menu.path, imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).single().filePath)

        // Dan sends one back: it waits for Ann, and once she accepts it is stored where its message says.
        val photo = File(app.cacheDir, "dan/photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        XmppApiFileTransfer.get(dan).newXmppFileTransfer().apply {
            addParticipant("ann@example.com")
            newXmppFileTransferItem(photo)
            start()
        }
        // Incoming transfer statuses share the INCOMING_FT_PREFIX bits, and masking with it picks
        // them out. The later waits check whatever comes first, so the newest incoming transfer
        // must head the page.
        fun incoming() = imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10)
                .firstOrNull { it.status and ImStatusData.INCOMING_FT_PREFIX == ImStatusData.INCOMING_FT_PREFIX }
        await("the offer at Ann") { incoming() != null }
        // Ann sees it in a notification before she accepts it.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The file name is searched for anywhere in the string form of each notification's extras.
        await("the offer notified") { notifications.allNotifications.any { "photo.jpg" in it.extras.toString() } }
        assertEquals(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD, incoming()!!.status)
        chatApi.acceptMessage(MessageListItemData(incoming()!!))
        // Accepting moves the message from waiting-for-prompt to received-unread once the photo is
        // saved, and the bytes on disk must match.
        await("the photo at Ann") { incoming()!!.status == ImStatusData.INCOMING_FT_RECEIVED_UNREAD }
        assertEquals(listOf<Byte>(1, 2, 3, 4), File(incoming()!!.filePath!!).readBytes().toList())

        // The same name received twice more takes the next free names, each counted from the original one.
        val names = List(2) {
            // Each pass sends the same photo.jpg again, then waits for the offer, the accept and
            // the save before reading the saved name.
            XmppApiFileTransfer.get(dan).newXmppFileTransfer().apply {
                addParticipant("ann@example.com")
                newXmppFileTransferItem(photo)
                start()
            }
            await("another offer at Ann") { incoming()!!.status == ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD }
            chatApi.acceptMessage(MessageListItemData(incoming()!!))
            await("another photo at Ann") { incoming()!!.status == ImStatusData.INCOMING_FT_RECEIVED_UNREAD }
            File(incoming()!!.filePath!!).name
        }
        // With photo.jpg taken, the next copies get (1), then (2), before the extension, counted
        // from the base name rather than stacked as photo(1)(1).jpg.
        assertEquals(listOf("photo(1).jpg", "photo(2).jpg"), names)

        // With Ann's account turned off no image goes, and the send says so.
        AccountsKit.update(BriaGraph.accounts, ann, EAccountSetting.Enabled to false)
        await("Ann off") { ann.state != ERegistrationState.Registered }
        // sendImages then emits false.
        assertFalse(chatApi.sendImages(arrayOf(FileInfo.FilePath(photo.path)), conversation.id).blockingFirst())
    }
}
