/*
 * Opens a conference link from outside while provisioning is on and no login has happened, and
 * follows it through the launcher, the login screen, the name dialog, two PIN entries and the call
 * screen. Each started activity is taken from Robolectric's queue and built by hand. Each dialog
 * is found with ShadowDialog.getLatestDialog, so the steps rely on every new dialog becoming the
 * latest one in turn. The link carries PIN 4321; an entry of 1234 must be refused first before the
 * right PIN joins.
 */
package com.lanvino.voip.ui.login

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallActivity
import com.lanvino.voip.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * While provisioning wants a login (a start of its own), a conference link opened
 * from outside reaches the login through the launcher, which asks for the display name, then for
 * the link's PIN, again after a wrong one, and joins as a guest on the call screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class LoginLinkTest {
    @Test
    fun aConferenceLinkBeforeTheLoginAsksForTheNameAndThePinAndJoins() {
        // The annual subscription is paid so that the license does not stand in the way; the three
        // features are set before the service starts.
        Host.passFirstRun(EBillingItem.SubscriptionLicenseAnnual)
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        BriaGraph.settings.set(ESetting.FeatureCollaboration, true)
        BriaGraph.settings.set(ESetting.FeatureCollabGuestAccess, true)
        Host.runService()
        // The SIP account that the guest joins over.
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "ann", "secret",
                EAccountSetting.AccountName to "ann")
        // The guest joins over this SIP account, so the link is opened only once the account is
        // registered.
        Host.await("Ann registered") { ann.isActive }

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lanvinocollab://meet.example.com/join/ab12cd?pin=4321&displayname=Bo"))
        assertEquals(SplashActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // The launcher, built with the link, sends it on to the login screen instead of the main
        // activity while provisioning is on.
        Robolectric.buildActivity(SplashActivity::class.java, link).setup()
        var toLogin: Intent? = null
        Host.await("the login started") { toLogin = shadowOf(app).nextStartedActivity; toLogin != null }
        assertEquals(LoginActivity::class.java.name, toLogin!!.component!!.className)
        // The login screen gets the link wrapped in the ORIGINAL_INTENT extra; matching its data
        // shows that the link is carried through and not dropped.
        assertEquals(link.data, toLogin!!.getParcelableExtra<Intent>("ORIGINAL_INTENT")!!.data)
        Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup()

        // The display-name dialog comes first; pressing its positive button keeps the link's name,
        // which the conference is checked to carry at the end.
        Host.await("the display-name dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val nameDialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.tCollab_DisplayNameConfirmationTitle), shadowOf(nameDialog).title)
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // pinEdit looks only in the latest dialog, so it gives null while the name dialog is still
        // the latest one.
        fun pinEdit() = ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.pin_entry_edit)
        Host.await("the PIN entry") { pinEdit()?.isShown == true }
        // A wrong PIN is told, and the PIN is asked again.
        val wrongPinEntry = ShadowDialog.getLatestDialog()
        pinEdit()!!.setText("1234")
        wrongPinEntry.findViewById<View>(R.id.pin_entry_ok).performClick()
        Host.await("the PIN entry again") { ShadowDialog.getLatestDialog() !== wrongPinEntry && pinEdit()?.isShown == true }
        // The refusal is shown as a toast, read after the new PIN dialog is up.
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        pinEdit()!!.setText("4321")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pin_entry_ok).performClick()
        // The conference call exists before the call screen is checked; single() proves that only
        // one call was made.
        Host.await("the conference called") { BriaGraph.collaborationController.hasConferenceCall() }
        val conference = BriaGraph.phoneCtrl.callListCopy.single()
        assertEquals("ab12cd" to "Bo", conference.remoteUser to conference.remoteDisplayName)
        var toCall: Intent? = null
        // The call screen is started only after the join, and it is built here so that its shown
        // texts can be read.
        Host.await("the call screen") { toCall = shadowOf(app).nextStartedActivity; toCall != null }
        assertEquals(CallActivity::class.java.name, toCall!!.component!!.className)
        val callScreen = Robolectric.buildActivity(CallActivity::class.java, toCall).setup().get()
        Host.await("the conference on the call screen") {
            Host.visibleTexts(callScreen).containsAll(listOf("Bo", app.getString(R.string.tCallInProgress)))
        }
    }
}
