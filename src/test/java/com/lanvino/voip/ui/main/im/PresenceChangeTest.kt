package com.lanvino.voip.ui.main.im

import android.view.View
import android.widget.TextView
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job C15: the own presence screen lists the statuses and a tap on one makes it the own presence. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class PresenceChangeTest {
    @Test
    fun tappingAStatusMakesItTheOwnPresence() {
        // Test code plays the store: the subscription and the presence feature are paid.
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.IMPSFeature) as AbstractActivity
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
