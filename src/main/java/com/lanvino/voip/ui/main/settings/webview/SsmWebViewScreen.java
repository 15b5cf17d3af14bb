/*
 * Shows announcements using the shared web view screen and SsmWebViewPresenter. On every onStart,
 * after the base start, it asks the presenter to mark the announcement as read, so coming back to
 * the screen marks it again.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewScreen;

@Layout(name = "webview_screen")
public class SsmWebViewScreen extends AbstractWebViewScreen<SsmWebViewPresenter> {

	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@MainThread
	public void onStart(@Nullable Bundle savedInstanceState) {
		super.onStart(savedInstanceState);
		getPresenter().markMessageAsRead();
	}

	@Override
	public String getTitle() {
		return getActivity().getString(R.string.tAnnouncements);
	}

	@NonNull
	@Override
	public Class<? extends SsmWebViewPresenter> getPresenterClass() {
		return SsmWebViewPresenter.class;
	}
}
