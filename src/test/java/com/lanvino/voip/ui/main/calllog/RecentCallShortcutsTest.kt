/*
 * Places three answered calls, in order to 2001, 3002 and 2001 again, then reads the launcher's
 * dynamic shortcuts that carry the call action. Comparing the sorted numbers with a two-item list
 * fails if the repeated number produced a second shortcut, or if either number has none.
 */
package com.lanvino.voip.ui.main.calllog

import android.content.pm.ShortcutManager
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The launcher's shortcuts call the recent numbers, one shortcut a number. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class RecentCallShortcutsTest {
    @Test
    fun callsTo2001And3002And2001GiveOneShortcutANumber() {
        Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
        val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "phone", "secret",
                EAccountSetting.AccountName to "phone")
        Host.await("the account registered") { account.isActive }
        val phone = BriaGraph.phoneCtrl
        for (number in listOf("2001", "3002", "2001")) {
            // A null display name is passed, so each call goes out by number only.
            assertTrue(phone.call(number, "phone", null, CallData.ECallType.Generic))
            val call = phone.callListCopy.single()
            // Each call is answered and ended before the next one starts, so callListCopy.single()
            // always finds just the current call.
            Host.await("$number answered") { call.callState == ECallStates.STATE_CONFIRMED }
            phone.hangup(call.callId)
            Host.await("the call to $number ended") { phone.callCount == 0 }
        }

        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        // The shortcut data's scheme-specific part is cut at @, so a domain-qualified number
        // compares as its user part.
        fun called() = shortcuts.dynamicShortcuts.filter { it.intent?.action == "FAST_SHORTCUT_ACTION_CALL" }
                .map { it.intent!!.data!!.schemeSpecificPart.substringBefore("@") }
        // Sorting removes any dependence on the order in which the shortcuts are listed.
        Host.await("one shortcut for each number") { called().sorted() == listOf("2001", "3002") }
    }
}
