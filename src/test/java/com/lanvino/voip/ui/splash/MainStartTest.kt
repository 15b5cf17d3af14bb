package com.lanvino.voip.ui.splash

import android.Manifest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Utils
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job A1 once the wizard is done: the launcher opens the main activity (a start of its own, as each start is a new process). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class MainStartTest {
    @Test
    fun withTheWizardDoneTheMainActivityShowsTheDialer() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION)
        // What the wizard's pages store; test code plays the store's paid subscription.
        BriaGraph.settings.set(ESetting.EulaAccepted, true)
        BriaGraph.settings.set(ESetting.DozeModeNeverShow, true)
        BriaGraph.settings.set(ESetting.CallHeadNeverShow, true)
        BriaGraph.settings.set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(app))
        BriaGraph.licenseController.setPurchasedItems(setOf(EBillingItem.SubscriptionLicenseAnnual))
        assertEquals(emptyList<Int>(), WizardManager.get(app, BriaGraph.settings))
        Host.runService()
        val (_, first) = Host.launch()
        assertEquals(MainActivity::class.java, first.get().javaClass)
        Host.await("the dialer") { Host.visibleTexts(first.get()).containsAll(listOf("1", "0", "#", app.getString(R.string.tCallNumber))) }
    }
}
