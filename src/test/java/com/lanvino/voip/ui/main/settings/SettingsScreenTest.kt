package com.lanvino.voip.ui.main.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

/** Job G1, the settings menu, and its Accounts item opening the account list (a start of its own). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class SettingsScreenTest {

    @Test
    fun theSettingsMenuShowsItsItemsAndAccountsOpensTheAccountList() {
        val main = start()
        BriaGraph.accounts.createAccount(BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip))
        (main as AbstractActivity).newScreenManager.coordinator!!.flow().goTo(EScreenList.SETTINGS)
        val accounts = app.getString(R.string.tAccounts)
        Host.await("the settings items") { Host.visibleTexts(main).containsAll(listOf(accounts, app.getString(R.string.tAboutApp))) }
        click(main, accounts)
        Host.await("the account list") { Host.visibleTexts(main).contains("SIP") }
    }

    private fun start(): Activity {
        return Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
    }

    /** Clicks the list row that shows the text. */
    private fun click(activity: Activity, text: String) {
        fun find(view: View): View? {
            if (view is TextView && view.isShown && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var row: View? = find(activity.window.decorView)
        while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
        row!!.performClick()
    }
}
