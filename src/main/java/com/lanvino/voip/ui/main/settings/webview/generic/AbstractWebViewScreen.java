/*
 * onCreate chooses where loading progress comes from: the presenter's own client, which reports
 * through presenter events, or, when the presenter gives none, the web view's page start and
 * finish observables. Presenter events reach onPresenterEvent only between onStart and onStop,
 * while the screen is subscribed. Both sources only toggle the progress bar; handle does the
 * loading, and onDestroy ends the subscriptions and any load in progress.
 */
package com.lanvino.voip.ui.main.settings.webview.generic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.ui.webview.CpcWebView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A screen that shows web pages in the webview_screen layout: the page, and a progress bar while
 * one loads. The bundle the screen is shown with goes to {@link #handle(Bundle)}, on creation and
 * on every later show; back goes back in the page history first.
 */
public abstract class AbstractWebViewScreen<Presenter extends AbstractWebViewPresenter> extends AbstractScreen<Presenter> {

    public static final String KEY_URL = "webview_url";

    @InjectView(R.id.webview_screen_web_view)
    protected CpcWebView mWebView;

    @InjectView(R.id.webview_screen_progress_bar)
    protected ProgressBar mProgressBar;

    @Nullable
    protected String mWebViewTitle;

    private final CompositeDisposable mLoadingDisposables = new CompositeDisposable();

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only one source is wired: with the presenter's client, the view's observables are not
        // subscribed here.
        WebViewClient client = getPresenter().getWebViewClient();
        if (client != null) {
            mWebView.setWebViewClient(client);
        } else {
            subscribeToLoading();
        }
        // Runs after the client is chosen, so the first page load is reported by that source.
        handle(mBundle);
    }

    /** The view's own client reports loading through its observables. */
    private void subscribeToLoading() {
        // An error on either stream hides the bar rather than leaving it shown.
        mLoadingDisposables.add(mWebView.getLoadPageStartedObservable().subscribe(url -> showProgress(true), e -> showProgress(false)));
        mLoadingDisposables.add(mWebView.getLoadPageFinishedObservable().subscribe(url -> showProgress(false), e -> showProgress(false)));
    }

    /**
     * Loads the URL passed under {@link #KEY_URL}, if any.
     */
    protected void handle(@Nullable Bundle passedInitData) {
        if (passedInitData != null) {
            String url = passedInitData.getString(KEY_URL);
            // A null or empty URL leaves the current page in place.
            if (!TextUtils.isEmpty(url)) {
                mWebView.loadUrl(url);
            }
        }
    }

    @Override
    public void onNewConfig(@Nullable Bundle config) {
        super.onNewConfig(config);
        if (config != null) {
            handle(config);
        }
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
    public void onDestroy(boolean finishing) {
        // clear disposes the subscriptions but, unlike dispose, keeps the container usable.
        mLoadingDisposables.clear();
        mWebView.stopLoading();
        super.onDestroy(finishing);
    }

    @Override
    @MainThread
    public boolean onBackPressed(boolean unloading) {
        // While not unloading, back walks the page history first: after following two links, two
        // presses return to the first page before the screen's own back runs.
        if (!unloading && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBackPressed(unloading);
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        if (event.getType() == AbstractWebViewPresenter.Events.PAGE_STARTED) {
            showProgress(true);
        } else if (event.getType() == AbstractWebViewPresenter.Events.PAGE_FINISHED) {
            showProgress(false);
        }
    }

    private void showProgress(boolean show) {
        // Guards against a progress bar that was not injected.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
