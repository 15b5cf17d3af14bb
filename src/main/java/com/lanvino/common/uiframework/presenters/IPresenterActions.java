/*
 * Lifecycle and subscription contract for presenters: PresenterManager drives onCreate, onDestroy,
 * onLowMemory, onActivityResult and onAppShuttingDown, while the view side attaches and detaches
 * its event and color observers.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

public interface IPresenterActions {
	void subscribeColorObserver(@NonNull IColorChangedObserver observer);
	void unsubscribeColorObserver();

	void subscribe(@NonNull IPresenterObserver observer);
	void unsubscribe();

	@MainThread
    void onCreate();

	@MainThread
	void onAppShuttingDown();

	@MainThread
    void onDestroy();

	void onLowMemory();

	@MainThread
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
