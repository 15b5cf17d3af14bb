/*
 * Loads whatever address the RemoteDebugUrl setting holds, using the generic web view presenter
 * and the base screen's loading.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewScreen;

/**
 * The help desk: the remote debugging page of the server that ESetting.RemoteDebugUrl names.
 */
@Layout(R.layout.webview_screen)
public class HelpDeskScreen extends AbstractWebViewScreen<WebViewPresenter> {

	@Override
	protected void handle(@Nullable Bundle passedInitData) {
		// The bundle the screen was shown with is ignored: on creation and on each new config the
		// setting is read again, and an empty setting loads nothing.
		Bundle data = new Bundle();
		data.putString(KEY_URL, BriaGraph.INSTANCE.getSettings().getStr(ESetting.RemoteDebugUrl));
		super.handle(data);
	}

	@NonNull
	@Override
	public Class<? extends WebViewPresenter> getPresenterClass() {
		return WebViewPresenter.class;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tSupportService);
	}
}
