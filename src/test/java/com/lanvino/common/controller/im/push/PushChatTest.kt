/*
 * Builds a Firebase RemoteMessage as a push carrying a SIP instant message and hands it to the
 * push messaging service created through Robolectric. The test then checks the stored conversation
 * and the notifications. The push's accountUUID matches the PushAccountUUID set on the SIP
 * account. Its caller and callee headers give the conversation key and the display name looked up
 * afterwards.
 */
package com.lanvino.common.controller.im.push

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.push_old.PushMessagingService
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A SIP IM pushed to the device lands in its conversation, under the sender's name, and is notified. */
@RunWith(RobolectricTestRunner::class)
class PushChatTest {
    @Test
    fun aPushedImLandsInItsConversationAndIsNotified() {
        val app = RuntimeEnvironment.getApplication()
        Host.startMessaging(app)
        // The PushAccountUUID set here is the value the push's accountUUID field names.
        AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "sid", "secret",
                EAccountSetting.IsIMPresence to true, EAccountSetting.IsSMS to false, EAccountSetting.PushAccountUUID to "sid-push")

        // As the push service hands it over on a device.
        val push = RemoteMessage.Builder("sender@push").setData(mapOf("event" to "tunnelMessage", "contentType" to "text/plain",
                "accountUUID" to "sid-push", "caller" to "\"Ann\" <sip:ann@example.com>", "callee" to "<sip:sid@example.com>",
                "contents" to "call me back", "sessionId" to "s1")).build()
        // onMessageReceived is called directly on a created service, as the platform would on
        // delivery.
        Robolectric.buildService(PushMessagingService::class.java).create().get().onMessageReceived(push)

        // The key takes the callee's address as the local account and the caller's address as the
        // remote party.
        val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "sid@example.com", "ann@example.com")
        val imData = BriaGraph.imData
        // Gives an empty list while the conversation does not exist yet, so the wait can poll
        // before it is made.
        fun messages() = imData.getConversationByRemoteKeyAndType(key, ChatType.SIP.typeId)
                ?.let { imData.getNMessageWithOffsetForConversation(it.id, 0, 10) }.orEmpty().map { it.message }
        AccountsKit.await("the pushed IM stored") { shadowOf(Looper.getMainLooper()).idle(); messages().isNotEmpty() }
        assertEquals(listOf("call me back"), messages())
        // The display name is the quoted name in the caller header, "Ann".
        assertEquals("Ann", imData.getConversationByRemoteKeyAndType(key, ChatType.SIP.typeId)!!.displayName)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each poll idles the main looper, then looks for a notification whose EXTRA_TEXT contains
        // the message.
        AccountsKit.await("the IM notified") {
            shadowOf(Looper.getMainLooper()).idle()
            notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains("call me back") == true }
        }
    }
}
