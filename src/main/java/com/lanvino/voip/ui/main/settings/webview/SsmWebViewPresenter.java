/*
 * Serves the announcements web view. Its WebViewClient never lets the web view itself follow a
 * link. URLs starting with "http" (which includes https) open in an external ACTION_VIEW activity,
 * and all other URLs are dropped. markMessageAsRead sets the announcement-read flag through the
 * SsmController taken from BriaGraph.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewPresenter;

public class SsmWebViewPresenter extends AbstractWebViewPresenter {

    public WebViewClient mWebViewClient = new AbstractWebViewPresenter.AbstractCpcWebViewClient() {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true without starting anything means a link like "mailto:x" is simply
            // ignored.
            if (!url.startsWith("http")) return true;
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(browser);
            return true;
        }

    };

    /**
     * The controller is looked up from the global graph on every call instead of being stored in a
     * field.
     */
    private SsmController getSsmController() {
        return BriaGraph.INSTANCE.getSsmController();
    }

    @Nullable
    @Override
    public WebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    public void markMessageAsRead() {
        getSsmController().setAnnouncementRead(true);
    }
}
