/*
 * Hosts the push-to-talk UI inside the shared screen framework. It reports itself as the PTT entry
 * of the phone activity list, applies PTT branding, and opens on the PTT call screen inside the
 * common wrapper layout.
 */
package com.lanvino.voip.ui.ptt

import android.os.Bundle
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.activities.IActivityEnum
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EPhoneActivityList

class PttActivity : AbstractActivity() {
    override fun getDescriptor(): IActivityEnum {
        return EPhoneActivityList.PTT
    }

    override fun getScreenBranding(): IScreenBranding {
        return PttScreenBrandingImpl()
    }

    override fun onResume() {
        super.onResume()
        Log.d("ptt!!", "ptt!!!")
    }

    /**
     * Passes the saved bundle straight to the screen manager without calling super, so screen
     * restoration is left entirely to the manager.
     */
    override fun onRestoreInstanceState(restoredState: Bundle) {
        newScreenManager.onActivityRestoringState(restoredState)
    }

    override fun determineCoordinatorDescriptor(): IScreenEnum {
        return EPttScreenList.PTT_CALL_SCREEN
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_layout_wrapper_v2
    }
}
