/*
 * Backs the subscription flow's phone-state step. It shows the same description text as the wizard
 * version, records and reads whether the permission request was made, and triggers device
 * registration with the onboarding module. Settings and the module are fetched from the graph on
 * each use.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class SubscriptionPhoneStatePresenter : AbstractPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    private val onboardingModule: OnboardingModule
        get() = BriaGraph.onboardingModule

    val description: String
        get() = LocalString.getExtStr(context, R.string.tPhoneStateDescription)

    fun storeRequestPermission() {
        // Writes the same settings key that permissionPresented reads back.
        settings.set(ESetting.PhoneStateRequestPermission, true)
    }

    fun permissionPresented(): Boolean {
        // Returns the stored flag; it becomes true after storeRequestPermission, here or in any
        // class that writes the same key.
        return settings.getBool(ESetting.PhoneStateRequestPermission)
    }

    fun registerOnboardingDevice() {
        // Passes the registration straight to the onboarding module.
        onboardingModule.registerDevice()
    }
}
