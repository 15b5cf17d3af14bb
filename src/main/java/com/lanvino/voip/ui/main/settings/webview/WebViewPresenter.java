package com.lanvino.voip.ui.main.settings.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewPresenter;

public class WebViewPresenter extends AbstractWebViewPresenter {

	public enum Events implements IPresenterEventTypeEnum {
		/**
		 * The event data carries the full URL string that was caught.
		 */
		CPCTEL_URL,
		VCCS_URL
	}

	public WebViewClient mWebViewClient = new AbstractWebViewPresenter.AbstractCpcWebViewClient() {
		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// These are prefix checks, so for example "sips:..." matches through "sip".
			if (url != null && (url.startsWith("cpctel") || url.startsWith("sip") || url.startsWith("tel"))) {
				firePresenterEvent(Events.CPCTEL_URL, url);
				return true;
			}
			// The scheme is read from resources on every link, and a null result skips this check.
			final String collaborationScheme = getString(R.string.collaboration_scheme);
			if (collaborationScheme != null && url.startsWith(collaborationScheme)) {
				firePresenterEvent(Events.VCCS_URL, url);
				return true;
			}
			return false;
		}
	};

	@Nullable
	@Override
	public WebViewClient getWebViewClient() {
		return mWebViewClient;
	}

	public void loadLink(WebView webView, String link, String username, String password) {
		if (link != null && !link.startsWith("http://") && !link.startsWith("https://")) {
			link = "http://" + link;
		}
		// With an empty or null username, the page is fetched without credentials and the password
		// is ignored.
		if (TextUtils.isEmpty(username)) {
			webView.loadUrl(link);
		} else {
			// form values are encoded so that reserved characters stay inside their field
			String postData = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
			// Uri.encode produces only ASCII characters, so the default charset used by getBytes
			// gives the same bytes.
			webView.postUrl(link, postData.getBytes());
		}
	}


}
