package com.lanvino.voip.ui.call

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.activities.IActivityEnum
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.misc.ECallScreenList
import com.lanvino.voip.ui.main.misc.EPhoneActivityList

/**
 * The in-call activity: the service, the call notifications and the call heads open it while a
 * call rings or goes on. It hosts the call screen, which shows the most important call and its
 * controls, and closes once no call is left.
 */
class CallActivity : AbstractActivity() {

    override fun getDescriptor(): IActivityEnum = EPhoneActivityList.CALL

    // Call screens have no branded variants.
    override fun getScreenBranding(): IScreenBranding = IScreenBranding { it }

    override fun determineCoordinatorDescriptor(): IScreenEnum = ECallScreenList.CALL_SCREEN

    override fun getLayoutResourceId(): Int = R.layout.activity_layout_wrapper_v2
}
