/*
 * Starts the main activity with an annual subscription, goes straight to the canned-message screen
 * through the screen coordinator, and waits until the first two canned texts are both visible.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.billing.EBillingItem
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

/** The quick-reply screen lists the canned messages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class CannedImTest {
    @Test
    fun theQuickRepliesShow() {
        // The cast to AbstractActivity gives access to newScreenManager; it fails if the started
        // activity is of another type.
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        // The coordinator!! fails if the screen manager has no coordinator yet when this line
        // runs.
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CANNED_IM)
        Host.await("the quick replies") {
            Host.visibleTexts(main).containsAll(listOf(app.getString(R.string.tCannedIM1), app.getString(R.string.tCannedIM2)))
        }
    }
}
