package com.lanvino.common.uireusable.wizard

import android.Manifest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.wizard.WizardManager.SUBSCRIPTION_PHONE_STATE
import com.lanvino.common.uireusable.wizard.WizardManager.WIZARD_EULA
import com.lanvino.common.uireusable.wizard.WizardManager.WIZARD_MICROPHONE_PERMISSION
import com.lanvino.common.uireusable.wizard.WizardManager.WIZARD_PHONE_STATE
import com.lanvino.common.uireusable.wizard.WizardManager.WIZARD_SUBSCRIPTION
import com.lanvino.common.uireusable.wizard.WizardManager.WIZARD_SUBSCRIPTION_INTRO
import com.lanvino.voip.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The first-run wizard lists the pages that a fresh install's permissions and settings need. */
@RunWith(RobolectricTestRunner::class)
class WizardManagerTest {
    @Test
    fun freshInstallListsThePagesItsPermissionsAndSettingsNeed() {
        val app = RuntimeEnvironment.getApplication()
        BriaGraph.initialize(app)
        // What the manifest's VoipModuleClasses provider registers, as plain classes: this test starts no activity or service.
        Host.startControllers(app)
        val settings = Settings.get(app)
        settings.set(ESetting.FeatureSubscriptionLicensing, false)

        var pages = WizardManager.get(app, settings)
        assertEquals(WIZARD_PHONE_STATE, pages.first())
        assertTrue(pages.containsAll(listOf(WIZARD_EULA, WIZARD_MICROPHONE_PERMISSION)))
        assertEquals(pages.size, pages.toSet().size)

        // Granted permissions and an accepted EULA take their pages away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO)
        settings.set(ESetting.EulaAccepted, true)
        pages = WizardManager.get(app, settings)
        assertFalse(pages.any { it in listOf(WIZARD_PHONE_STATE, WIZARD_EULA, WIZARD_MICROPHONE_PERMISSION) })

        // Under subscription licensing, an unlicensed user gets the intro and the subscription page
        // (the store stand-in leaves every purchase unpaid), and its own phone state page.
        settings.set(ESetting.FeatureSubscriptionLicensing, true)
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        pages = WizardManager.get(app, settings)
        assertEquals(listOf(SUBSCRIPTION_PHONE_STATE, WIZARD_SUBSCRIPTION_INTRO, WIZARD_SUBSCRIPTION), pages.take(3))

        // The backdoor leaves only the phone state page.
        settings.set(ESetting.WizardBackdoor, true)
        assertEquals(listOf(SUBSCRIPTION_PHONE_STATE), WizardManager.get(app, settings))
    }
}
