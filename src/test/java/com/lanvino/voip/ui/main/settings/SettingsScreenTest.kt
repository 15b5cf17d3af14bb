/*
 * Starts the main activity, creates a SIP account from the generic template, then shows the
 * settings screen and waits for its Accounts and About items. A click on Accounts through
 * SettingsMenu.click must open the account list, which is detected by the text "SIP" becoming
 * visible.
 */
package com.lanvino.voip.ui.main.settings

import android.app.Activity
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings menu, and its Accounts item opening the account list (a start of its own). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class SettingsScreenTest {

    @Test
    fun theSettingsMenuShowsItsItemsAndAccountsOpensTheAccountList() {
        val main = start()
        // The account is created before the settings are shown, so the account list has a row from
        // the generic SIP template to display.
        BriaGraph.accounts.createAccount(BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip))
        (main as AbstractActivity).newScreenManager.coordinator!!.flow().goTo(EScreenList.SETTINGS)
        val accounts = app.getString(R.string.tAccounts)
        Host.await("the settings items") { Host.visibleTexts(main).containsAll(listOf(accounts, app.getString(R.string.tAboutApp))) }
        // click walks up from the matching text to the nearest view that has a click listener, so
        // the row is clicked and not just its label.
        SettingsMenu.click(main, accounts)
        Host.await("the account list") { Host.visibleTexts(main).contains("SIP") }
    }

    private fun start(): Activity {
        return Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
    }
}
