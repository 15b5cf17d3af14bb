package com.lanvino.voip.ui.main.settings.webview.generic;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

/**
 * Presenter of a screen that shows web pages. A subclass may give the screen's web view its own
 * client; a client made from {@link AbstractCpcWebViewClient} tells the screen when a page starts
 * and finishes loading.
 */
public abstract class AbstractWebViewPresenter extends AbstractPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        PAGE_STARTED,
        PAGE_FINISHED
    }

    /**
     * The client for the screen's web view, or null to keep the view's own.
     */
    @Nullable
    public WebViewClient getWebViewClient() {
        return null;
    }

    public abstract class AbstractCpcWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            firePresenterEvent(Events.PAGE_STARTED, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            firePresenterEvent(Events.PAGE_FINISHED, url);
        }
    }
}
