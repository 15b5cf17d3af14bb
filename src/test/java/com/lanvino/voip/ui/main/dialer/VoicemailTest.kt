/*
 * Drives the app under Robolectric from a mailbox count to a placed call. Two SIP accounts share
 * the voicemail number "*97". A new-message count for Dom is pushed through the SDK's
 * message-waiting API, and the test waits until Dom's account settings and then a system
 * notification carry it. It then taps the dialer's voicemail action, reads the texts of the
 * chooser dialog that opens, and taps Dom's row. It checks that exactly one call was placed, from
 * Dom's account to "*97". Each step waits on its own condition through Host.await before the next
 * one acts.
 */
package com.lanvino.voip.ui.main.dialer

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.rendator.sdk.SipMwiApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The new messages of an account's mailbox reach the account and the voicemail notification; the
 * dialer's voicemail action asks whose voicemail, with each account's new messages, and calls the
 * one chosen (a start of its own).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class VoicemailTest {

    @Test
    fun theMailboxCountIsNotifiedAndTheChosenAccountsVoicemailIsCalled() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
        // Both accounts get the same VMNumber, so the dialled number alone cannot show which
        // account was chosen; the last assertion also checks the account nickname.
        fun sip(user: String) = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, user, "secret",
                EAccountSetting.AccountName to user, EAccountSetting.VMNumber to "*97")
        // Both accounts are created before any wait, so the single await that follows covers both
        // registrations.
        val (cat, dom) = sip("cat") to sip("dom")
        Host.await("both registered") { cat.isActive && dom.isActive }

        // The voicemail server of Dom's mailbox.
        SipMwiApi.setNewMessages("dom@example.com", 3)
        // Both settings must change: the count must be exactly 3 and the waiting flag must be
        // "yes". A count that arrives without the flag keeps the wait going.
        Host.await("the count on Dom's account") { dom.getInt(EAccountSetting.NewVMCount) == 3 && dom.getStr(EAccountSetting.MwiWaitingMsg) == "yes" }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The expected text is the multiple-messages string formatted with 3, so a notification
        // worded for any other count would not match it.
        val text = String.format(app.getString(R.string.tMultipleVoiceMessages), 3)
        Host.await("the voicemail notification") {
            // The safe call skips notifications that have no text extra instead of failing on
            // them.
            notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }
        }

        // The dialer's voicemail action.
        Host.await("the dialer") { main.findViewById<View>(R.id.dialer_voicemail)?.isShown == true }
        // This click runs only after the wait above has seen the button shown.
        main.findViewById<View>(R.id.dialer_voicemail).performClick()
        // The most recent dialog is taken as the chooser opened by the click; the window!! fails
        // if that dialog has no window.
        val chooser = ShadowDialog.getLatestDialog().window!!.decorView
        // Collects the texts of shown TextViews depth-first, so a hidden badge or label is not
        // counted.
        fun texts(view: View): List<String> = when (view) {
            is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The "3" is Dom's new-message badge; containsAll ignores order, so this does not check
        // which row holds it.
        Host.await("the accounts with Dom's badge") { texts(chooser).containsAll(listOf("cat", "dom", "3")) }
        // Picks the one row of the list whose texts include "dom"; single() throws if no row
        // matches or if more than one does.
        val list = chooser.findViewById<ViewGroup>(R.id.account_select_list)
        (0 until list.childCount).map { list.getChildAt(it) }.single { "dom" in texts(it) }.performClick()
        // Exactly one call is required, so an extra call from Cat's account would keep this wait
        // from being met.
        Host.await("Dom's voicemail called") { BriaGraph.phoneCtrl.callCount == 1 }
        val call = BriaGraph.phoneCtrl.callListCopy.single()
        // Pairing the nickname with the remote user checks both the chosen account and the dialled
        // number in one comparison.
        assertEquals("dom" to "*97", call.accountNickname to call.remoteUser)
    }
}
