/*
 * Turns collaboration on, creates a SIP account and waits for it to be active, then opens the
 * conference settings. Once loading is done, it picks the second moderation choice and confirms
 * with the OK menu item. It then checks through the collaboration controller that the stored
 * conference configuration is moderated.
 */
package com.lanvino.voip.ui.main.settings.collaboration

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.SettingsMenu.open
import com.lanvino.voip.ui.main.settings.SettingsMenu.shown
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** The conference settings load from the conference server, are changed and saved back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class CollabSettingsScreenTest {

    @Test
    fun aModeratedConferenceIsSavedOnTheServer() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
        BriaGraph.settings.set(ESetting.FeatureCollaboration, true)
        val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "alice", "secret")
        Host.await("the SIP account") { account.isActive }

        open(main, app.getString(R.string.tCollabConferenceSettings))
        // The wait is for the main container to be VISIBLE, not just for the screen to exist, so
        // the moderation row is filled in before it is clicked.
        Host.await("the loaded settings") {
            shown(main, EScreenList.COLLAB_SETTINGS)?.layout?.findViewById<View>(R.id.collab_settings_main_container)?.visibility == View.VISIBLE
        }
        val screen = shown(main, EScreenList.COLLAB_SETTINGS)!!
        screen.layout.findViewById<View>(R.id.collab_settings_conference_moderation).performClick()
        // Position and id 1 pick the second entry of the dialog's list, which the last assertion
        // expects to mean moderated; no clicked view is passed.
        Host.await("the moderation choice") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // The OK item goes straight to the screen's menu handler, with a RoboMenuItem that carries
        // only the id.
        screen.onMenuItemClick(RoboMenuItem(R.id.collab_settings_menu_ok))

        // The screen being gone is the sign that saving ended, so the read-back comes after it.
        Host.await("the saved settings") { shown(main, EScreenList.COLLAB_SETTINGS) == null }
        // blockingGet waits on the controller's Rx call for the stored conference configuration.
        assertTrue(BriaGraph.collaborationController.rx().getConferenceConfig("alice@example.com").blockingGet().isModerated)
    }
}
