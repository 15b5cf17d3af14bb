package com.lanvino.voip.ui.login

import android.hardware.biometrics.BiometricManager
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** With a stored password and biometrics on, the login screen asks for them, and passing logs in (a start of its own). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class BiometricLoginTest {
    @Test
    fun theLoginScreenAsksForBiometricsAndPassingLogsIn() {
        Host.passFirstRun(EBillingItem.SubscriptionLicenseAnnual)
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        BriaGraph.settings.set(ESetting.EnableBiometricAuthentication, true)
        BriaGraph.settings.set(ESetting.ProvisioningPassword, "secret")
        // The device has an enrolled fingerprint.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Host.runService()
        val login = Host.launch().second.get()
        assertEquals(LoginActivity::class.java, login.javaClass)
        Host.await("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertEquals(app.getString(R.string.tBiometricAuthenticationLoginUsingYourBiometricAuthentication),
                ShadowBiometricPrompt.getCurrentPrompt()!!.title.toString())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The login runs: with no server address given it says so.
        Host.await("the login") { app.getString(R.string.tLoginErrorNoUrl) in Host.visibleTexts(login) }
    }
}
