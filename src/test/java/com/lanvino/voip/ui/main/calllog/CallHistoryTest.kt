/*
 * Builds a local history from real loopback calls: one answered outgoing call to 2001, and one
 * incoming call from Dave that ends while still ringing. It then checks the call log screen's
 * tabs, its search box and the SHOW_CALL_HISTORY intent. Each check polls the visible texts with
 * Host.await instead of asserting once, because the list updates asynchronously. The order
 * matters: the missed call is still unread when the screen opens, so the screen lands on the
 * missed tab first. The filter checks rely on both rows being present.
 */
package com.lanvino.voip.ui.main.calllog

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.rendator.sdk.LoopbackParty
import com.rendator.sdk.SipConversationApi
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers

/** The call history made by real calls, its tabs and its search. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class CallHistoryTest {
    @Test
    fun tabsAndSearchFilterTheHistoryOfPlacedAndMissedCalls() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "phone", "secret",
                EAccountSetting.AccountName to "phone")
        Host.await("the account registered") { account.isActive }
        val phone = BriaGraph.phoneCtrl
        // Bob (2001) answers a placed call; Dave calls in and hangs up before it is answered.
        assertTrue(phone.call("2001", "phone", "Bob", CallData.ECallType.Generic))
        // single() also asserts that exactly one call exists, so a leftover call fails here.
        val call = phone.callListCopy.single()
        Host.await("2001 answered") { call.callState == ECallStates.STATE_CONFIRMED }
        // Waiting for callCount to reach 0 lets Dave's call start only after the first one is
        // gone, so phone.incomingCall refers to his call.
        phone.hangup(call.callId)
        Host.await("the call ended") { phone.callCount == 0 }
        // LoopbackParty plays the remote side on the account's SIP conversation. Hanging up from
        // that side before any answer leaves the call missed.
        val dave = LoopbackParty.callIn(SipConversationApi.get(account.sdkSipAccount), "9999@example.com", "Dave")
        Host.await("Dave ringing") { phone.incomingCall != null }
        dave.hangUp()
        Host.await("Dave's call ended") { phone.callCount == 0 }

        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CALL_LOG_LIST)
        // Bob's row shows his number (with the domain when ShowUriDomain is on).
        fun shown() = Host.visibleTexts(main).map { it.substringBefore("@") }
        // An unread missed call opens the missed tab.
        Host.await("Dave's call listed") { shown().contains("Dave") }
        val tabs = main.findViewById<TabLayout>(R.id.calllog_list_screen_tabs)
        // Tab 0 lists all calls and tab 1 only missed calls. Switching back to 0 checks that the
        // missed-only filter is undone.
        tabs.getTabAt(0)!!.select()
        Host.await("both calls listed") { shown().containsAll(listOf("2001", "Dave")) }
        tabs.getTabAt(1)!!.select()
        Host.await("the missed tab shows Dave alone") { shown().contains("Dave") && !shown().contains("2001") }
        tabs.getTabAt(0)!!.select()
        Host.await("the all tab shows both again") { shown().containsAll(listOf("2001", "Dave")) }

        // The menu's search item opens the search box; a query keeps the rows that match it.
        val screen = main.newScreenManager.getScreen(EScreenList.CALL_LOG_LIST)!!
        // The click goes straight to the screen's menu handler through a fake menu item carrying
        // the search id.
        screen.onMenuItemClick(RoboMenuItem(R.id.call_log_list_search))
        val search = main.findViewById<CustomSearchView>(R.id.search_view)
        assertTrue(search.isOpen && search.visibility == View.VISIBLE)
        // The query matches Dave's row by name. The row showing 2001 does not contain that text,
        // so only one row should remain.
        search.findViewById<EditText>(R.id.search_elevated_box).setText("Dave")
        Host.await("only Dave's call") { shown().contains("Dave") && !shown().contains("2001") }
        // An empty query brings back the full list.
        search.findViewById<EditText>(R.id.search_elevated_box).setText("")
        Host.await("both calls again") { shown().containsAll(listOf("2001", "Dave")) }

        // Another program asks to show the history with a query (SHOW_CALL_HISTORY): the list opens filtered.
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.DIALER)
        // The filter type "all" and the query "9999" travel as extras. 9999 is Dave's number, not
        // a text shown in his row, so this shows the query also matches numbers.
        val show = Intent("com.lanvino.voip.action.SHOW_CALL_HISTORY")
                .putExtra("CALL_HISTORY_FILTER_TYPE", "all").putExtra("CALL_HISTORY_TEXT_QUERY", "9999")
        // onNewIntent is protected, so reflection calls it the way the system delivers a new
        // intent to the running activity.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, show))
        Host.await("Dave's number alone") { shown().contains("Dave") && !shown().contains("2001") }
    }
}
