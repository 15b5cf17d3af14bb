/*
 * Callback through which a presenter posts the subset of watched color settings that changed.
 */
package com.lanvino.common.uiframework.presenters;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Notified when color settings change.
 */
public interface IColorChangedObserver {
	void onColorsChanged( @NonNull Set<ESetting> eChangedSet ) ;
}
