/*
 * Loads the emergency-address page from the presenter into a CpcWebView and listens for the URLs
 * the web view overrides. Pages signal the app with URLs whose scheme is exactly WEBVIEW_SCHEME:
 * one containing "close" goes back, and one containing "restart" opens the settings screen. While
 * the screen is not stopped, Back also opens settings. The presenter is subscribed in onStart,
 * unsubscribed in onStop and destroyed in onDestroy.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.ui.webview.CpcWebView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.update_emergency_web_view_screen)
public class UpdateEmergencyWebViewScreen<Presenter extends UpdateEmergencyWebViewPresenter> extends AbstractScreen<Presenter> {
	private static final String WEBVIEW_SCHEME = "luckymobile";
	private static final String RESTART = "restart";
	private static final String CLOSE_WEBVIEW = "close";
	
	@InjectView(R.id.update_emergency_web_view_screen_web_view)
	CpcWebView mWebView;

	@Override
	@SuppressLint({ "RxLeakedSubscription", "RxSubscribeOnError" })
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The page is loaded before the listener below is subscribed; both happen once, in
		// onCreate.
		mWebView.loadUrl(getPresenter().getUrlToLoad());

		mWebView.getOverrideUrlObservable().subscribe(url -> {
			Uri uri = Uri.parse(url);
			if (uri != null) {
				final String scheme = uri.getScheme();
				// equals is case-sensitive, so a scheme that differs only in letter case does
				// nothing.
				if(scheme != null && scheme.equals(WEBVIEW_SCHEME)) {
					// contains searches the whole URL, not only its host. A URL holding both words
					// runs goBack and then goTo(SETTINGS).
					if (url.contains(CLOSE_WEBVIEW))
						mCoordinator.flow().goBack();
					if (url.contains(RESTART))
						mCoordinator.flow().goTo(EScreenList.SETTINGS);
				}
			}
		});
	}
	
	@Override
	@MainThread
	public void onStart(@Nullable Bundle savedInstanceState) {
		super.onStart(savedInstanceState);
		getPresenter().subscribe(this);
	}
	
	@Override
	@MainThread
	public void onStop(boolean finishing) {
		super.onStop(finishing);
		getPresenter().unsubscribe();
	}

	@Override
	@MainThread
	public void onDestroy(boolean finish) {
		super.onDestroy(finish);
		destroyPresenter();
	}

	@MainThread
	@Override
	public boolean onBackPressed(boolean stopped) {
		// While the screen is active, Back goes to settings and is consumed. When stopped,
		// handling falls to the base class.
		if (!stopped) {
			mCoordinator.flow().goTo(EScreenList.SETTINGS);
			return true;
		}
		return super.onBackPressed(true);
	}
	
	@NonNull
	@Override
	public Class<Presenter> getPresenterClass() {
		// This always returns the base presenter class, whatever Presenter the type argument
		// names; the cast is unchecked.
		return (Class<Presenter>) UpdateEmergencyWebViewPresenter.class;
	}
	
	@Override
	public String getTitle() {
		// The title is deliberately empty.
		return "";
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent presenterEvent) {
	}
}
