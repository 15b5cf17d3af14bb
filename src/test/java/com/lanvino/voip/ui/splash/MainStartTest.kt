/*
 * Passes the first run with an annual subscription licence and checks that the wizard has no pages
 * left. It then starts the service, launches the app and waits for the main activity to show the
 * dialer's keys and its call button.
 */
package com.lanvino.voip.ui.splash

import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.modules.BriaGraph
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
import org.robolectric.annotation.Config

/** Once the wizard is done, the launcher opens the main activity (a start of its own, as each start is a new process). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class MainStartTest {
    @Test
    fun withTheWizardDoneTheMainActivityShowsTheDialer() {
        Host.passFirstRun(EBillingItem.SubscriptionLicenseAnnual)
        // An empty list from WizardManager is what counts here as the wizard being done.
        assertEquals(emptyList<Int>(), WizardManager.get(app, BriaGraph.settings))
        Host.runService()
        // The second element of the pair from launch is the activity that the launcher led to.
        val first = Host.launch().second.get()
        assertEquals(MainActivity::class.java, first.javaClass)
        Host.await("the dialer") { Host.visibleTexts(first).containsAll(listOf("1", "0", "#", app.getString(R.string.tCallNumber))) }
    }
}
