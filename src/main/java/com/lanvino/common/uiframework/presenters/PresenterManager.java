/*
 * Keeps one presenter per screen enum in a concurrent map, creating it on first request and
 * calling onCreate before caching it, then onDestroy when it is removed. Activity results,
 * permission results, explanation cancellations and low-memory signals are broadcast to every
 * cached presenter, and each one decides by request code whether to act. shutdown runs
 * onAppShuttingDown and then onDestroy for every presenter before emptying the cache.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages and destroys all presenters when they are not in use anymore.
 */
public final class PresenterManager {

	private static final String TAG = "PresenterManager";
	/**
	 * Keyed by screen, so two screens that share a presenter class still get separate instances;
	 * ConcurrentHashMap lets the broadcast loops iterate while entries are added or removed
	 * without a ConcurrentModificationException.
	 */
	private Map< IScreenEnum, AbstractPresenter> mPresenterCache = new ConcurrentHashMap <> ();

	public PresenterManager() {
		Log.d(TAG, "Constructing PresenterManager");
		Log.d(TAG, "Constructed PresenterManager");
	}

	public void shutdown() {
		Log.d(TAG, "Destroying PresenterManager");

		for (Map.Entry<IScreenEnum, AbstractPresenter> presenterEntry : mPresenterCache.entrySet()) {

			AbstractPresenter presenter = presenterEntry.getValue();

			if ( null == presenter ) {
				continue;
			}

			// Each callback has its own try block, so a failing presenter neither skips its own
			// onDestroy nor stops the loop for the rest.
			try {
				presenter.onAppShuttingDown();
			} catch (Exception e) {
				Log.e(TAG, "Error while dispatching 'onAppShuttingDown' callback to " + presenter.getClass().getSimpleName());
			}

			try {
				presenter.onDestroy();
			} catch ( Exception e ) {
				Log.e(TAG, "Error while destroying " + presenter.getClass().getSimpleName());
			}
		}

		// The cache is emptied only after every presenter has been shut down, so later
		// getPresenter calls build fresh instances.
		mPresenterCache.clear();
	}

	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull final int[] grantResults) {
		for (Map.Entry<IScreenEnum, AbstractPresenter> presenterEntry : mPresenterCache.entrySet()) {
			AbstractPresenter presenter = presenterEntry.getValue();
			presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void explanationDialogCancelled(int requestCode) {
		for (Map.Entry<IScreenEnum, AbstractPresenter> presenterEntry : mPresenterCache.entrySet()) {
			AbstractPresenter presenter = presenterEntry.getValue();
			presenter.explanationDialogCancelled(requestCode);
		}
	}

	public void onLowMemory() {
		for (Map.Entry<IScreenEnum, AbstractPresenter> presenterEntry : mPresenterCache.entrySet()) {
			AbstractPresenter presenter = presenterEntry.getValue();
			presenter.onLowMemory();
		}
	}

	public void onActivityResult(
			@NonNull Activity activity,
			int requestCode,
			int resultCode,
			Intent data) {

		// Results handled by billing are not forwarded to the presenters
		if (BillingUtils.isBillingAvailable()) {
			// When billing is available and its controller consumes the result, the presenters
			// never see it; otherwise every cached presenter receives it.
			if (BriaGraph.INSTANCE.getBillingCtrl().handleActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}

		for (Map.Entry<IScreenEnum, AbstractPresenter> presenterEntry : mPresenterCache.entrySet()) {
			AbstractPresenter presenter = presenterEntry.getValue();
			presenter.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/**
	 * Returns true only when a cached presenter was destroyed, and false for a null enum or a
	 * screen that has no presenter.
	 */
	@SuppressWarnings("WeakerAccess")
	public boolean destroyPresenter(@NonNull IScreenEnum screenEnum) {
		if (screenEnum == null) {
			CrashInDebug.with(TAG, "Null screen enum.");
			return false;
		}

		AbstractPresenter presenter = mPresenterCache.get(screenEnum);

		if (presenter == null) {
			Log.w(TAG, "Presenter not found. Destroying multiple times? " + screenEnum);
			return false;
		}

		// onDestroy runs before removal, so the presenter detaches from settings while it is still
		// in the cache.
		presenter.onDestroy();

		mPresenterCache.remove(screenEnum);

		return true;
	}

	@NonNull
	@SuppressWarnings("unchecked")
	public <Presenter extends AbstractPresenter> Presenter getPresenter(@NonNull Class<? extends Presenter> clazz, @NonNull IScreenEnum screenEnum) {

		Preconditions.checkNotNull(screenEnum, "screenEnum");

		AbstractPresenter presenter = mPresenterCache.get(screenEnum);

		// A cached presenter is returned whatever clazz is passed; clazz is used only to build a
		// new instance through its no-argument constructor.
		if (presenter != null) {

			return (Presenter) presenter;
		} else {

			try {

				presenter = clazz.newInstance();
				// If construction or onCreate fails, nothing is cached and the failure is rethrown
				// as a RuntimeException.
				presenter.onCreate();

				mPresenterCache.put(screenEnum, presenter);

				return (Presenter) presenter;

			} catch (Exception e) {
				Log.e(TAG, "Could not create presenter " + screenEnum, e);
				throw new RuntimeException(
					"Could not create presenter " +
						screenEnum + " .Check class declaration or scroll up for more information about the error",
					e);
			}
		}
	}

	public Optional<IScreenEnum> getScreenWithUnfinishedBusiness(){

		// Picks the first cached screen whose presenter implements IMayHaveUnfinishedBusiness and
		// reports true; the map has no defined order, so when several screens qualify, which one
		// comes back is not fixed.
		Map.Entry<IScreenEnum, AbstractPresenter> presenter = ListUtils.firstOrNull(mPresenterCache.entrySet(), entry -> (
				entry.getValue() instanceof IMayHaveUnfinishedBusiness &&
						((IMayHaveUnfinishedBusiness) entry.getValue()).getIHaveUnfinishedBusiness()));

		if (presenter == null) return Optional.missing();
		return Optional.strict(presenter.getKey());
	}

}
