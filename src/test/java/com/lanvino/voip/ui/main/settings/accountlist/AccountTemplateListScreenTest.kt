/*
 * Goes straight to the account template list, taps the SIP template row through
 * SettingsMenu.click, fills in the user name and domain on the account details screen, and saves.
 * The check reads back the single stored account: its UserName and Domain settings must equal what
 * was typed.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.SettingsMenu
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An account is added from a template, through the template list and the account details (a start of its own). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class AccountTemplateListScreenTest {

    @Test
    fun anAccountIsAddedFromATemplate() {
        val main = start()
        (main as AbstractActivity).newScreenManager.coordinator!!.flow().goTo(EScreenList.ACCOUNT_TEMPLATES)
        Host.await("the templates") { Host.visibleTexts(main).contains("SIP") }
        SettingsMenu.click(main, "SIP")
        // The shown save button marks the details screen as ready before the fields are filled in.
        Host.await("the account details") { main.findViewById<View>(R.id.account_details_save)?.isShown == true }
        main.findViewById<EditText>(R.id.account_details_user_name).setText("alice")
        main.findViewById<EditText>(R.id.account_details_domain).setText("localhost")
        main.findViewById<View>(R.id.account_details_save).performClick()
        // The wait ends as soon as any account exists; the next line then requires that there is
        // exactly one.
        Host.await("the new account") { BriaGraph.accounts.accounts.isNotEmpty() }
        val account = BriaGraph.accounts.accounts.single()
        // Pairing both settings checks the user name and the domain in one assertion.
        assertEquals("alice" to "localhost", account.getStr(EAccountSetting.UserName) to account.getStr(EAccountSetting.Domain))
    }

    private fun start(): Activity {
        return Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
    }
}
