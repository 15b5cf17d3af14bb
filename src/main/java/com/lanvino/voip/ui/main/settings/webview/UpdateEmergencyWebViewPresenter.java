/*
 * Supplies the address of the emergency-address page. It reads the UpdateEmergencyAddressUrl
 * setting and passes it through LocalString.getBrandedString with the presenter's context. Its
 * lifecycle methods only call the base class.
 */
package com.lanvino.voip.ui.main.settings.webview;

import androidx.annotation.MainThread;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.util.LocalString;

public class UpdateEmergencyWebViewPresenter extends AbstractPresenter {

    private final static String TAG = "UpdateEmergencyWebViewPresenter";

    @MainThread
	@Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    @MainThread
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This is package-private, and UpdateEmergencyWebViewScreen.onCreate calls it once to pick the
     * page to load.
     */
    String getUrlToLoad() {
        final String url = BriaGraph.INSTANCE.getSettings().getStr((ESetting.UpdateEmergencyAddressUrl));
        return LocalString.getBrandedString(getContext(), url);
    }
}
