package com.lanvino.common.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * A WebView with JavaScript on that reports page starts, page ends and the links the user follows
 * as observables. Until another client is set, its own client hands every followed link to the
 * override observable instead of loading it: the subscribers decide what to load.
 */
public class CpcWebView extends WebView {

    private final Subject<String> mLoadPageStarted = PublishSubject.<String>create().toSerialized();
    private final Subject<String> mLoadPageFinished = PublishSubject.<String>create().toSerialized();
    private final Subject<String> mOverrideUrl = PublishSubject.<String>create().toSerialized();

    public CpcWebView(@NonNull Context context) {
        super(context);
        init();
    }

    public CpcWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CpcWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new CpcWebViewClient());
    }

    /** The URL of each page that starts loading. */
    @NonNull
    public Observable<String> getLoadPageStartedObservable() {
        return mLoadPageStarted;
    }

    /** The URL of each page that finished loading. */
    @NonNull
    public Observable<String> getLoadPageFinishedObservable() {
        return mLoadPageFinished;
    }

    /** Each link the user followed while the view's own client is set. */
    @NonNull
    public Observable<String> getOverrideUrlObservable() {
        return mOverrideUrl;
    }

    /** Lets another client report page starts and ends through this view's observables. */
    public void notifyPageStarted(@Nullable String url) {
        mLoadPageStarted.onNext(url == null ? "" : url);
    }

    public void notifyPageFinished(@Nullable String url) {
        mLoadPageFinished.onNext(url == null ? "" : url);
    }

    private class CpcWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            notifyPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            notifyPageFinished(url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mOverrideUrl.onNext(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }
}
