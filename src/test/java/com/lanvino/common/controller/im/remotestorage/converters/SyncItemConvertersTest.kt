/*
 * Round-trips messages and conversations through the XMPP and SMS-API sync-item mappers and checks
 * which fields survive. Two helpers build a conversation whose participants and remote key are the
 * same string, and a message with fixed text and times. summary reduces a mapped-back message to
 * the fields compared. The XMPP test maps a message outward, reads the item's fields and maps it
 * back, then changes that same item to reach the read flag and the error paths, so its assertions
 * depend on their order. The SMS test checks that domains are dropped from numbers both on the way
 * out and on the way back.
 */
package com.lanvino.common.controller.im.remotestorage.converters

import com.lanvino.common.controller.im.remotestorage.converters.sms.mapIMToSmsSyncItem
import com.lanvino.common.controller.im.remotestorage.converters.sms.mapSmsSyncItemToIM
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.mapImToXmppSyncItem
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.mapXmppSyncItemToIM
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Messages to and from the remote-sync server's items. */
@RunWith(RobolectricTestRunner::class)
class SyncItemConvertersTest {
    /**
     * Sets participants and remote key to the same key, so the mapper's account, from and to
     * fields can only come from that one string; account id and display name are empty.
     */
    private fun conversation(type: ChatType, key: String) = ImConversationData.ImConversationDataBuilder()
            .setType(type.typeId).setParticipants(key).setRemoteKey(key).setAccountId("").setDisplayName("")
            .createImConversationData()

    /**
     * Text is always "hi" and time and modification time are both 5000, so a changed time in a
     * mapped-back message shows the offset argument at work; the thread id defaults to null.
     */
    private fun message(status: Int, externalId: String, remote: String, thread: String? = null) =
            InstantMessageData.InstantMessageDataBuilder().setStatus(status).setMessage("hi").setExternalId(externalId)
                    .setRemoteAddress(remote).setTime(5000).setModTime(5000).setXmppThreadId(thread).createInstantMessageData()

    /**
     * Fields compared after a round trip, in a fixed order, so a whole message can be checked with
     * one assertEquals.
     */
    private fun InstantMessageData.summary() = listOf(status, message, externalId, xmppThreadId, remoteAddress, time)

    @Test
    fun xmppMessagesKeepDirectionIdsAndThreadThroughAnItem() {
        val conv = conversation(ChatType.XMPP, "XMPP|me@example.com|bob@example.com")
        val sent = mapImToXmppSyncItem(message(2, "id:1", "bob@example.com", "th:9"), conv)
        // uniqueID joins external id and thread with a colon: "id:1" and "th:9" give "id:1:th:9".
        assertEquals(listOf("xmpp:me@example.com", "me@example.com", "bob@example.com", "id:1:th:9"),
                listOf(sent.account, sent.from, sent.to, sent.uniqueID))
        // The mapper takes an offset: time 5000 read back with 1000 comes out as 4000.
        assertEquals(listOf(2, "hi", "id:1", "th:9", "bob@example.com", 4000L), mapXmppSyncItemToIM(sent, 1000).summary())
        assertEquals(conv.participants, mapXmppSyncItemToConverData(sent).participants)

        // An incoming message comes back incoming, read or unread as the server has it.
        val received = mapImToXmppSyncItem(message(11, "m2", "bob@example.com", "t"), conv)
        assertEquals("bob@example.com", received.from)
        assertEquals(11, mapXmppSyncItemToIM(received, 0).status)
        // apply changes received itself; with itemRead false the same item maps to status 10
        // instead of 11.
        assertEquals(10, mapXmppSyncItemToIM(received.apply { itemRead = false }, 0).status)

        // The XMPP mapper refuses a conversation of another type.
        assertThrows(IllegalStateException::class.java) { mapImToXmppSyncItem(message(2, "x", "b"), conversation(ChatType.SMS_API, "SmsApi|1|2")) }
        // This changes sent, which no later line uses for a round trip; a uniqueID without a colon
        // cannot be split into id and thread.
        assertThrows(IllegalArgumentException::class.java) { mapXmppSyncItemToIM(sent.apply { uniqueID = "noColon" }, 0) }
        // The SMS mapper refuses an XMPP item.
        assertThrows(IllegalStateException::class.java) { mapSmsSyncItemToIM(sent, 0) }
    }

    @Test
    fun smsApiMessagesUseNumbersWithoutDomains() {
        val conv = conversation(ChatType.SMS_API, "SmsApi|5551234@sms.example.com|5559876@sms.example.com")
        val item = mapIMToSmsSyncItem(message(10, "s1", "5559876@sms.example.com"), conv)
        // Status 10 makes the remote number the sender, so from is 5559876 and to is the account's
        // 5551234; tel: prefixes the account, and the conversation id joins both numbers.
        assertEquals(listOf("tel:5551234", "tel:5551234:5559876", "5559876", "5551234", 2),
                listOf(item.account, item.conversationID, item.from, item.to, item.itemType))
        // Offset 0 leaves the time at 5000, and the SMS path keeps no thread id.
        assertEquals(listOf(10, "hi", "s1", null, "5559876", 5000L), mapSmsSyncItemToIM(item, 0).summary())
        val back = mapSmsSyncItemToConverData(item)
        // The rebuilt conversation keeps the numbers without their domains, so its participants
        // differ from those of conv.
        assertEquals(listOf("SmsApi|5551234|5559876", "5551234", ChatType.SMS_API.typeId),
                listOf(back.participants, back.accountId, back.type))
    }
}
