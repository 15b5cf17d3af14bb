/*
 * Shows any web link passed in as init data. handle reads the title, URL and optional username and
 * password, refreshes the title, and has the presenter load the page. Call links and collaboration
 * links caught by the presenter come back as events. For these the screen builds an ACTION_VIEW
 * intent with that URL, aimed explicitly at MainActivity, so the app handles them itself rather
 * than the web view. Other events go to the base screen, and built-in zoom controls are turned on
 * at creation.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewScreen;

/**
 * This class is responsible for displaying provided weblink
 */

@Layout(R.layout.webview_screen)
public class WebViewScreen extends AbstractWebViewScreen<WebViewPresenter> {

	/**
	 * Set up Webview properties
	 */
	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs after the base onCreate and works on mWebView.
		mWebView.getSettings().setBuiltInZoomControls(true);
	}

	/**
	 * This method initializes WebView title and uri.
	 * @param passedInitData may contain string "webview_title" for title
	 * and "webview_url" for uri
	 */
	@Override
	protected void handle(@Nullable Bundle passedInitData) {
		// Without init data nothing is loaded and the title stays at its default.
		if (passedInitData != null) {
			mWebViewTitle = passedInitData.getString("webview_title");
			String link = passedInitData.getString("webview_url");
			String username = passedInitData.getString("webview_username");
			String password = passedInitData.getString("webview_password");

			// updateTitle uses getTitle, which falls back to tWebViewTitle when no title was
			// passed.
			updateTitle();
			getPresenter().loadLink(mWebView, link, username, password);
		}
	}

	@NonNull
	@Override
	public Class<? extends WebViewPresenter> getPresenterClass() {
		return WebViewPresenter.class;
	}

	@Override
	public String getTitle() {
		// Both a null title and an empty title fall back to the resource string.
		return (mWebViewTitle != null && !mWebViewTitle.isEmpty()) ? mWebViewTitle : getString(R.string.tWebViewTitle);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// Both event types are handled the same way: the URL string becomes the intent data.
		// Because setClass names MainActivity, the intent is never offered to other apps.
		if (event.getType() == WebViewPresenter.Events.CPCTEL_URL || event.getType() == WebViewPresenter.Events.VCCS_URL) {
			Uri uri = Uri.parse(event.getData().toString());
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.setClass(getActivity(), MainActivity.class);
			getActivity().startActivity(intent);
		} else {
			super.onPresenterEvent(event);
		}
	}
}
