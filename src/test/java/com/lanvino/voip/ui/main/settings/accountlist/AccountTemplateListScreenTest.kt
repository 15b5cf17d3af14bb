package com.lanvino.voip.ui.main.settings.accountlist

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Utils
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION)
        BriaGraph.settings.set(ESetting.EulaAccepted, true)
        BriaGraph.settings.set(ESetting.DozeModeNeverShow, true)
        BriaGraph.settings.set(ESetting.CallHeadNeverShow, true)
        BriaGraph.settings.set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(app))
        BriaGraph.licenseController.setPurchasedItems(setOf(EBillingItem.SubscriptionLicenseAnnual))
        Host.runService()
        return Host.launch().second.get()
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
