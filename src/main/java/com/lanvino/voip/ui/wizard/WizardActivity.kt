package com.lanvino.voip.ui.wizard

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.activities.IActivityEnum
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.misc.LoginScreenBrandingImpl
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

/**
 * Hosts the first-run wizard: its coordinator screen shows the pages WizardManager lists, one
 * after the other.
 */
class WizardActivity : AbstractActivity() {

    override fun getDescriptor(): IActivityEnum = EPhoneActivityList.WIZARD

    // Wizard pages have no branded variants.
    override fun getScreenBranding(): IScreenBranding = LoginScreenBrandingImpl(this, BriaGraph.settings)

    override fun determineCoordinatorDescriptor(): IScreenEnum = EWizardScreenList.WIZARD_COORDINATOR

    override fun getLayoutResourceId(): Int = R.layout.activity_layout_wrapper_v2
}
