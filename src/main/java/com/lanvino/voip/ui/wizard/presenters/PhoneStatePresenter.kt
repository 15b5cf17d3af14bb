/*
 * Backs the wizard screen about the phone-state permission. Besides the texts and icon, it records
 * that the permission request was made and reads that same flag back. It also asks the onboarding
 * module to register the device and reports the config's debug mode. Settings and the onboarding
 * module are looked up from the graph on each access.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

open class PhoneStatePresenter : AbstractPermissionPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    private val onboardingCtrl: OnboardingModule
        get() = BriaGraph.onboardingModule

    override val tittle: String
        get() = getString(R.string.tPhonePermission)

    override val description: String
        get() = LocalString.getExtStr(context, R.string.tPhoneStateDescription)

    override val labelLeft: String
        get() = getString(R.string.tDecline)

    override val labelRight: String
        get() = getString(R.string.tShow)

    fun storeRequestPermission() {
        // Marks the request as made; permissionPresented reads this same key, so it returns true
        // only after this call or an earlier stored value.
        settings.set(ESetting.PhoneStateRequestPermission, true)
    }

    fun permissionPresented(): Boolean {
        return settings.getBool(ESetting.PhoneStateRequestPermission)
    }

    fun registerOnboardingDevice() {
        // Delegates the device registration to the onboarding module from the graph.
        onboardingCtrl.registerDevice()
    }

    fun isDebugMode(): Boolean {
        // Reads the debug flag from the client config on each call.
        return ClientConfig.get().isDebugMode
    }

    fun activateBackdoor() {
        // Sets the WizardBackdoor flag to true; nothing in this class writes false.
        settings.set(ESetting.WizardBackdoor, true)
    }

    override val logo: Int
        get() = R.drawable.ic_wizzard_phoneid
}
