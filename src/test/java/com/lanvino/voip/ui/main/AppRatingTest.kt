/*
 * Makes five calls over a registered SIP account, waits for each to be answered, and hangs it up,
 * then answers the rating prompt that follows. Choosing the rate item is checked twice: the rated
 * version is stored in settings, and an activity is started that opens a store page addressed by
 * the app's package name.
 */
package com.lanvino.voip.ui.main

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** After five good calls the main shell asks for a rating, and rating is kept for this version (a start of its own). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class AppRatingTest {
    @Test
    fun fiveGoodCallsBringTheRatingPromptAndRatingIsKept() {
        Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
        val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "phone", "secret",
                EAccountSetting.AccountName to "phone")
        val phone = BriaGraph.phoneCtrl
        Host.await("the account") { account.isActive }
        repeat(5) {
            // Calls 2001 over the account named phone, with Bob as the display name.
            phone.call("2001", "phone", "Bob", CallData.ECallType.Generic)
            val call = phone.callListCopy.single()
            Host.await("answered") { call.callState == ECallStates.STATE_CONFIRMED }
            // The stand-in rates a call good once media has flowed.
            Thread.sleep(20)
            phone.hangup(call.callId)
            // The next call starts only after this one is gone, so single() always finds just the
            // new call.
            Host.await("ended") { phone.callCount == 0 }
        }
        Host.await("the rating prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        val choices = prompt.listView
        // The rate item is found by its text, so the order of the choices does not matter;
        // single() fails if it is missing or appears twice.
        val rate = (0 until choices.count).single { choices.adapter.getItem(it) == app.getString(R.string.tAppRatingRate) }
        // performItemClick is given the row view from the adapter, as a tap on that row would be.
        choices.performItemClick(choices.adapter.getView(rate, null, choices), rate, choices.adapter.getItemId(rate))
        assertEquals("1.0", BriaGraph.settings.getStr(ESetting.AppVersionRated))
        // The store's page of the app opens to rate it.
        val store = generateSequence { shadowOf(app).nextStartedActivity }.last { it.data != null }
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store page is addressed by the app's package name in the id query parameter.
        assertEquals(app.packageName, store.data!!.getQueryParameter("id"))
    }
}
