package com.lanvino.voip.ui.main.settings.accountlist

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job G4: an account is added from a template, through the template list and the account details (a start of its own). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class AccountTemplateListScreenTest {

    @Test
    fun anAccountIsAddedFromATemplate() {
        val main = start()
        (main as AbstractActivity).newScreenManager.coordinator!!.flow().goTo(EScreenList.ACCOUNT_TEMPLATES)
        Host.await("the templates") { Host.visibleTexts(main).contains("SIP") }
        click(main, "SIP")
        Host.await("the account details") { main.findViewById<View>(R.id.account_details_save)?.isShown == true }
        main.findViewById<EditText>(R.id.account_details_user_name).setText("alice")
        main.findViewById<EditText>(R.id.account_details_domain).setText("localhost")
        main.findViewById<View>(R.id.account_details_save).performClick()
        Host.await("the new account") { BriaGraph.accounts.accounts.isNotEmpty() }
        val account = BriaGraph.accounts.accounts.single()
        assertEquals("alice" to "localhost", account.getStr(EAccountSetting.UserName) to account.getStr(EAccountSetting.Domain))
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
