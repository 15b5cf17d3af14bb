/*
 * Runs one long scenario on a running program: the first run is passed with a paid annual
 * subscription, the service and the launcher run, and a SIP account registers before anything is
 * sent. The CALL broadcast then travels from the receiver to the service, from the service to the
 * main activity and from there to the call screen. Each hop is taken by hand from Robolectric's
 * queue of started intents through the next helper. The same call is checked through its
 * statistics dialog and its call head, then hung up before the conference link runs, so each stage
 * relies on the state the one before left behind.
 */
package com.lanvino.voip.ui.call

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BrandableCallActionReceiver
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/**
 * The CALL broadcast calls its number on the call screen, which shows the call's statistics; the
 * call's head shows while the call screen is away; a conference link of the app's own scheme joins
 * under the name it gives (a start of its own).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class CallsTest {

    @Test
    fun theCallBroadcastOpensTheCallScreenWithStatisticsAndHeadsAndALinkJoinsAConference() {
        // passFirstRun grants the permissions and stores the settings the wizard checks, and it
        // marks the subscription as purchased before the service and the launcher start.
        Host.passFirstRun(EBillingItem.SubscriptionLicenseAnnual)
        Host.runService()
        // Only the second controller, the activity the launcher opened, is kept, so later intents
        // for MainActivity go to that same activity through newIntent.
        val main = Host.launch().second
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "ann", "secret",
                EAccountSetting.AccountName to "ann")
        // Call heads are switched on, and drawing over other apps is allowed, before the call
        // starts; the head checks below look for the head's view among the window manager's views.
        BriaGraph.settings.set(ESetting.UseCallHeads, true)
        ShadowSettings.setCanDrawOverlays(true)
        // A dynamically registered receiver only gets broadcasts sent after it registers, so the
        // wait covers both the account's registration and the receiver's.
        Host.await("Ann registered and the call receiver") {
            ann.isActive && shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BrandableCallActionReceiver }
        }

        // The action is the package name plus .action.CALL; the tel: URI carries 3004, which the
        // call list and the call screen must then show.
        app.sendBroadcast(Intent(app.packageName + ".action.CALL", Uri.parse("tel:3004")))
        // The receiver hands the call to the service, and the service to the main activity.
        var toService: Intent? = null
        // Robolectric does not run a started service by itself, so the intent is taken from the
        // queue and handed to the controller that runService kept, with start id 2 after
        // runService's 1.
        Host.await("the service asked") { toService = shadowOf(app).nextStartedService; toService != null }
        Host.service.withIntent(toService).startCommand(0, 2)
        val toMain = next(MainActivity::class.java)
        // The service starts this activity from outside any activity's task, which is why the
        // new-task flag must be set.
        assertTrue(toMain.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        main.newIntent(toMain)
        // MainActivity, on that new intent, starts the call screen; next waits for it and drops
        // any other activity intent popped on the way.
        val callScreen = Robolectric.buildActivity(CallActivity::class.java, next(CallActivity::class.java)).setup()
        val call = callScreen.get()
        // single() also proves that the broadcast made exactly one call.
        assertEquals("3004", BriaGraph.phoneCtrl.callListCopy.single().remoteUser)
        Host.await("the call answered on the call screen") {
            Host.visibleTexts(call).containsAll(listOf("3004", app.getString(R.string.tCallInProgress)))
        }

        // Its statistics.
        call.findViewById<View>(R.id.call_stats).performClick()
        // The latest dialog is the one the stats click opened; the wait re-reads every row's title
        // and value until both expected pairs are present.
        val stats = ShadowDialog.getLatestDialog()
        val rows = stats.findViewById<ViewGroup>(R.id.call_stats_data)
        fun row(view: View) = view.findViewById<TextView>(R.id.call_stats_item_title).text.toString() to
                view.findViewById<TextView>(R.id.call_stats_item_value).text.toString()
        Host.await("the call's statistics") {
            (0 until rows.childCount).map { row(rows.getChildAt(it)) }.containsAll(listOf("Remote" to "3004@example.com", "State" to "CONFIRMED"))
        }
        // Dismissed so the call screen is in front again before the head checks.
        stats.dismiss()

        // Its head, hidden on the call screen, shows while the call screen is away.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The head is found by its photo view among all views added through the window manager;
        // null means it is not added or was removed.
        fun head(): View? = windows.views.firstOrNull { it.findViewById<View>(R.id.call_head_item_photo) != null }
        Host.await("the call's head") { head() != null }
        // While the call screen is in front, the head exists but is GONE.
        assertEquals(View.GONE, head()!!.visibility)
        // Pausing and stopping the call screen stands for leaving it; starting and resuming it
        // again must hide the head once more.
        callScreen.pause().stop()
        Host.await("the head shown") { head()!!.visibility == View.VISIBLE }
        callScreen.start().resume()
        Host.await("the head hidden again") { head()!!.visibility == View.GONE }
        BriaGraph.phoneCtrl.hangupAll()
        // After hangupAll the head view is removed from the window manager, not only hidden, so
        // head() turns null along with a call count of zero.
        Host.await("the call and its head gone") { BriaGraph.phoneCtrl.callCount == 0 && head() == null }

        // A link of the app's own scheme, with the name that the join dialog adds, through the launcher.
        BriaGraph.settings.set(ESetting.FeatureCollaboration, true)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lanvinocollab://meet.example.com/join/ab12cd?displayname=Bo"))
        // resolveActivity proves that the manifest routes this scheme to the launcher; the
        // launcher is then built with the link by hand.
        assertEquals(SplashActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        Robolectric.buildActivity(SplashActivity::class.java, link).setup()
        // The launcher hands the link on to MainActivity, which goes again to the existing main
        // activity as a new intent.
        main.newIntent(next(MainActivity::class.java))
        Host.await("the conference called") { BriaGraph.collaborationController.hasConferenceCall() }
        // single() holds because the first call was hung up; the join code in the link's path
        // becomes the remote user and displayname becomes the display name.
        val conference = BriaGraph.phoneCtrl.callListCopy.single()
        assertEquals("ab12cd" to "Bo", conference.remoteUser to conference.remoteDisplayName)
    }

    /** The next activity of the type that the program starts. */
    private fun next(type: Class<out Activity>): Intent {
        // Pops started intents until one names the wanted class; intents for other classes are
        // dropped for good, so a call that asks for them afterwards waits until it times out.
        var next: Intent? = null
        Host.await("${type.simpleName} started") { next = shadowOf(app).nextStartedActivity; next?.component?.className == type.name }
        return next!!
    }
}
