/*
 * Drives two registered SIP accounts through the chat API and checks where each message is stored.
 * A message sent by one account must appear once in the other's conversation as incoming unread,
 * and the sender's own copy must reach sent. The SIP IM and the SMS reply use the same pair of
 * buddy keys but land in separate conversations, because conversations are looked up by key and
 * chat type together. Every wait idles the main looper first, since the stored results arrive
 * through posted work.
 */
package com.lanvino.common.controller.im.sip

import android.os.Looper
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** SIP IM one way and SIP SMS the other, between two SIP accounts. */
@RunWith(RobolectricTestRunner::class)
class SipChatTest {
    /**
     * Runs pending main-looper work before each check, so results posted to the main thread are
     * visible to condition.
     */
    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun anImGoesOneWayAndAnSmsComesBackEachStoredInItsConversation() {
        val app = RuntimeEnvironment.getApplication()
        Host.startMessaging(app)
        val chatApi = BriaGraph.chatApi
        // Both accounts have SMS and IM presence turned on, so either chat type can be sent
        // between them.
        val sid = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "sid", "secret",
                EAccountSetting.IsSMS to true, EAccountSetting.IsIMPresence to true)
        val sam = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "sam", "secret",
                EAccountSetting.IsSMS to true, EAccountSetting.IsIMPresence to true)
        await("both registered") { sid.isActive && sam.isActive }
        val imData = BriaGraph.imData

        // Keys are built from the local side first: toSam is Sid's key for Sam, and atSam is Sam's
        // key for Sid.
        val toSam = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "sid@example.com", "sam@example.com")
        chatApi.sendMessage(ParticipantsSet(listOf(Participant(toSam))), "ping", ChatType.SIP, toSam)
        val atSam = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "sam@example.com", "sid@example.com")
        // Lists up to ten messages from offset 0 as "text status"; a missing conversation gives an
        // empty list instead of null.
        fun messages(key: String, type: ChatType) = imData.getConversationByRemoteKeyAndType(key, type.typeId)
                ?.let { imData.getNMessageWithOffsetForConversation(it.id, 0, 10) }.orEmpty().map { "${it.message} ${it.status}" }
        await("the IM at Sam") { messages(atSam, ChatType.SIP).isNotEmpty() }
        assertEquals(listOf("ping ${ImStatusData.INCOMING_UNREAD}"), messages(atSam, ChatType.SIP))
        // The sender's status changes only after delivery, so this is awaited rather than asserted
        // once.
        await("Sid's copy sent") { messages(toSam, ChatType.SIP) == listOf("ping ${ImStatusData.OUTGOING_SENT}") }

        // Same key as the IM but type SMS, so the reply must not land in the SIP conversation
        // checked above.
        chatApi.sendMessage(ParticipantsSet(listOf(Participant(atSam))), "pong", ChatType.SMS, atSam)
        await("the SMS at Sid") { messages(toSam, ChatType.SMS).isNotEmpty() }
        assertEquals(listOf("pong ${ImStatusData.INCOMING_UNREAD}"), messages(toSam, ChatType.SMS))
        await("Sam's copy sent") { messages(atSam, ChatType.SMS) == listOf("pong ${ImStatusData.OUTGOING_SENT}") }
    }
}
