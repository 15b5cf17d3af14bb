package com.lanvino.common.uiframework.presenters;

import androidx.annotation.NonNull;

// This is used to subscribe to presenter events
public interface IPresenterObserver {

	/**
	 * Called on the main thread, either directly or through post, and only while this observer is
	 * still subscribed at delivery.
	 */
	void onPresenterEvent2(@NonNull PresenterEvent event);

}
