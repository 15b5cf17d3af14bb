package com.lanvino.voip.ui.main.im

import android.Manifest
import android.view.View
import android.widget.TextView
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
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

/** Job C15: the own presence screen lists the statuses and a tap on one makes it the own presence. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class PresenceChangeTest {
    @Test
    fun tappingAStatusMakesItTheOwnPresence() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION)
        BriaGraph.settings.set(ESetting.EulaAccepted, true)
        BriaGraph.settings.set(ESetting.DozeModeNeverShow, true)
        BriaGraph.settings.set(ESetting.CallHeadNeverShow, true)
        BriaGraph.settings.set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(app))
        // Test code plays the store: the subscription and the presence feature are paid.
        BriaGraph.licenseController.setPurchasedItems(setOf(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.IMPSFeature))
        Host.runService()
        val main = Host.launch().second.get() as AbstractActivity
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.PRESENCE_CHANGE)
        val away = app.getString(R.string.pr_status_away)
        Host.await("the status list") {
            Host.visibleTexts(main).containsAll(listOf(away, app.getString(R.string.pr_status_busy)))
        }
        val found = ArrayList<View>()
        main.window.decorView.findViewsWithText(found, away, View.FIND_VIEWS_WITH_TEXT)
        (found.first { it is TextView && it.isShown }.parent as View).performClick()
        Host.await("the own presence to become Away") { BriaGraph.ownPresenceManager.presence.status == EPresenceStatus.Away }
        assertEquals(EPresenceStatus.Away, BriaGraph.ownPresenceManager.presence.status)
    }
}
