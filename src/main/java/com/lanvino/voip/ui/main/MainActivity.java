/*
 * The main activity reports itself as EPhoneActivityList.MAIN, supplies its layout and a branding
 * object built from the shared settings, and picks the coordinator screen to start.
 * Push-to-talk-only mode takes precedence over the device form factor in that choice.
 */
package com.lanvino.voip.ui.main;

import androidx.annotation.NonNull;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl;

public class MainActivity extends AbstractActivity {

    public MainActivity() {
    }

    @NonNull
    @Override
    public IActivityEnum getDescriptor() {
        return EPhoneActivityList.MAIN;
    }

    @Override @NonNull
    public IScreenBranding getScreenBranding( ) {
        // A new branding object is built on each call, reading the settings held by BriaGraph.
        return new ScreenBrandingImpl( this, BriaGraph.INSTANCE.getSettings() );
    }

    private Boolean isPttOnly() {
        return BriaGraph.INSTANCE.getPushToTalk().getPttOnly();
    }

    @Override
    @NonNull
    protected IScreenEnum determineCoordinatorDescriptor() {
        // The order of the checks matters. Push-to-talk-only is tested first, so even a phone gets
        // the push-to-talk coordinator. Otherwise phones get the portrait coordinator and any
        // other device gets the tablet coordinator.
        if(isPttOnly()) {
            return EScreenList.PUSH_TO_TALK_COORDINATOR;
        } else if (AndroidUtils.Screen.isPhone(this)) {
            return EScreenList.PHONE_PORTRAIT_COORDINATOR;
        }
        return EScreenList.TABLET_COORDINATOR;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper_v2;
    }
}
