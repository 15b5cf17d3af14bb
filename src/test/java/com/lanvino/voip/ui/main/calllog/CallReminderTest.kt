/*
 * Declines an incoming loopback call from Erin, then fires the reminder alarm that the decline
 * scheduled. It checks the reminder notification's text, and what happens when the notification's
 * content intent reaches the main activity. The phone only sees incoming calls once its call
 * manager's handler is registered on the account's conversation API, so setup waits for that
 * through reflection before the call arrives. Delivering the notification's saved intent through
 * onNewIntent stands in for a tap. The activity must then show an alert dialog with the reminder
 * text and have the call log screen.
 */
package com.lanvino.voip.ui.main.calllog

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.rendator.sdk.LoopbackParty
import com.rendator.sdk.SipConversationApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** A declined caller is reminded, and the reminder opens the call history with its dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class CallReminderTest {
    @Test
    fun aDeclinedCallerIsRemindedAndTheReminderOpensTheHistoryWithItsDialog() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "phone", "secret",
                EAccountSetting.AccountName to "phone")
        val phone = BriaGraph.phoneCtrl
        // Calls on the account reach the phone once its call manager, told of the registration, listens to it.
        Host.await("the account registered and listened to") {
            val calls = phone.stackManager?.callManager
            account.isActive && calls != null && ReflectionHelpers.getField<List<*>>(SipConversationApi.get(account.sdkSipAccount),
                    "handlers").contains(ReflectionHelpers.getField<Any>(calls, "mHandler"))
        }
        LoopbackParty.callIn(SipConversationApi.get(account.sdkSipAccount), "4001@example.com", "Erin")
        Host.await("Erin ringing") { phone.incomingCall != null }
        // Declines by call id, which ends the call without answering it.
        phone.incomingVoipCallDeclined(phone.incomingCall!!.callId)
        Host.await("the call declined") { phone.callCount == 0 }

        // CallReminderEnabled is on by default: the reminder's alarm goes off after CallReminderDelay.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Takes the one scheduled alarm whose pending intent has ACTION_CALL_REMINDER and fires it
        // at once, instead of waiting out the delay. single fails if there is no such alarm or
        // more than one.
        alarms.fireAlarm(alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "ACTION_CALL_REMINDER" })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Finds the reminder by its title. singleOrNull returns null while it is absent, and also
        // if two notifications share that title.
        fun reminder() = notifications.allNotifications.singleOrNull {
            it.extras.getCharSequence(Notification.EXTRA_TITLE) == app.getString(R.string.tCallReminder)
        }
        Host.await("the reminder notified") { reminder() != null }
        // The text joins the caller's name and the user part of the number, as in "Call Erin on
        // 4001".
        assertEquals("Call Erin on 4001", reminder()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Tapped, the notification opens the history with the reminder's dialog.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent::class.java, shadowOf(reminder()!!.contentIntent).savedIntent))
        Host.await("the reminder's dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // Only the prefix is checked. The full message is passed as the failure message, so a
        // mismatch shows the actual text.
        assertTrue(message, message.startsWith("Call Erin on "))
        // The call log screen must exist after the intent, not only the dialog.
        assertTrue(main.newScreenManager.getScreen(EScreenList.CALL_LOG_LIST) != null)
    }
}
