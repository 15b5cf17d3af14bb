/*
 * open creates the search view on first use, puts it first in the screen's layout and registers
 * this handler for its events; later opens reuse the same view. Each search string the view
 * reports is passed to every added watcher as a full replacement of the previous search, which
 * mLastSearch keeps. onClosed hides the view again.
 */
package com.lanvino.voip.ui.shared.helpers;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.CustomSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * The elevated search bar (CustomSearchView) over the top of a screen's layout. It is made on the
 * first open; each search string it reports reaches the text watchers added here.
 */
public class ElevatedSearchHandler implements CustomSearchView.EventHandler {

    @NonNull
    private final Activity mActivity;
    @NonNull
    private final AbstractScreen<?> mScreen;
    private final List<TextWatcher> mWatchers = new ArrayList<>();
    private CustomSearchView mSearchView;
    private String mLastSearch = "";

    public ElevatedSearchHandler(@NonNull Activity activity, @NonNull AbstractScreen<?> screen) {
        mActivity = activity;
        mScreen = screen;
    }

    public boolean isOpen() {
        return mSearchView != null && mSearchView.isOpen();
    }

    public void addTextChangedListener(@NonNull TextWatcher watcher) {
        mWatchers.add(watcher);
    }

    public void open() {
        if (mSearchView == null) {
            ViewGroup layout = mScreen.getLayout();
            // With no layout yet, open does nothing and can be called again later.
            if (layout == null) {
                return;
            }
            mSearchView = new CustomSearchView(mActivity);
            mSearchView.setEventHandler(this);
            layout.addView(mSearchView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Needed when reopening, since onClosed sets the view to GONE.
        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.open(true);
    }

    public void close() {
        if (mSearchView != null) {
            mSearchView.close();
        }
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClosed() {
        if (mSearchView != null) {
            mSearchView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClear() {
        // Clearing is reported like a search for the empty string.
        searchFor("");
    }

    @Override
    public void searchFor(String searchString) {
        String text = searchString == null ? "" : searchString;
        Editable editable = Editable.Factory.getInstance().newEditable(text);
        for (TextWatcher watcher : mWatchers) {
            // The whole old text counts as replaced: going from "ab" to "abc", each watcher gets
            // start 0, old length 2 and new length 3.
            watcher.beforeTextChanged(mLastSearch, 0, mLastSearch.length(), text.length());
            watcher.onTextChanged(text, 0, mLastSearch.length(), text.length());
            watcher.afterTextChanged(editable);
        }
        // Stored after the loop so every watcher sees the same old text.
        mLastSearch = text;
    }
}
