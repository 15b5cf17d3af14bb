package com.lanvino.voip.ui.main.im

import android.Manifest
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Utils
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job E23: the quick-reply screen lists the canned messages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class CannedImTest {
    @Test
    fun theQuickRepliesShow() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION)
        BriaGraph.settings.set(ESetting.EulaAccepted, true)
        BriaGraph.settings.set(ESetting.DozeModeNeverShow, true)
        BriaGraph.settings.set(ESetting.CallHeadNeverShow, true)
        BriaGraph.settings.set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(app))
        BriaGraph.licenseController.setPurchasedItems(setOf(EBillingItem.SubscriptionLicenseAnnual))
        Host.runService()
        val main = Host.launch().second.get() as AbstractActivity
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CANNED_IM)
        Host.await("the quick replies") {
            Host.visibleTexts(main).containsAll(listOf(app.getString(R.string.tCannedIM1), app.getString(R.string.tCannedIM2)))
        }
    }
}
