/*
 * Base for screen presenters that keeps at most one screen observer, one color-change observer and
 * one permission-request observer, each behind a weak reference so the presenter never keeps a
 * view alive. onCreate registers a settings observer for the color settings and onDestroy removes
 * it; each change is posted to the color observer with the set of changed settings. Events go out
 * through firePresenterEvent, which wraps them in a PresenterEvent and delivers them to the
 * current screen observer either inline on the main thread or through post. Permission requests
 * are forwarded to the permission-request observer, and their results go to the permission helper
 * held by mLazy.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.annotation.CallSuper;
import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.permission.IPermissionExplanationCallback;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.kotlin.ListUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * This is a very abstract presenter class.
 * It is capable of registering different types of observer and notifying them about corresponding events.
 */
public abstract class AbstractPresenter implements
		IPresenterActions,
		ActivityCompat.OnRequestPermissionsResultCallback,
		IPermissionExplanationCallback {

	// Observers are held through weak references
	protected WeakReference<IPresenterObserver> mObserver;
	protected WeakReference<IColorChangedObserver> mColorObserver;
	/**
	 * Helper holder built with this presenter as its owner; permission results and
	 * explanation-dialog cancellations are handed to the permission helper it provides.
	 */
	protected AbstractPresenterLazies mLazy;

	/**
	 * Target for permission requests; when it is null or its referent is gone,
	 * requestOnePermission and requestMultiplePermissions log an error and drop the request.
	 */
	private WeakReference<IPermissionsRequestObserver> mPermissionsRequestObserver;
	/**
	 * Simple name of the concrete subclass, used as the log tag so each presenter's messages can
	 * be told apart.
	 */
	private final String mName;

	// This is the set of settings this presenter cares about.
	// Changes to them will be notified.
	private final Set<ESetting> mObservedSettings = ColorSettings;

	// Set of settings that we are interested in being notified about when change.
	public static final Set<ESetting> ColorSettings = EnumSet.of(
		ESetting.ColorBrandDefault,
		ESetting.ColorBrandTint,
		ESetting.ColorSelection,
		ESetting.ColorTabBar,
		ESetting.ColorTabBarSelection,
		ESetting.ColorNavBar,
		ESetting.ColorCallNavBar,
		ESetting.ColorAuxNavBar,
		ESetting.ColorSearchBar,
		ESetting.ColorSegControl,
		ESetting.ColorTabNormal,
		ESetting.ColorTabSelected,
		ESetting.ColorPhoneCall,
		ESetting.ColorPhoneNumberBackground,
		ESetting.ColorPhoneNumberText,
		ESetting.ColorPhoneBackground,
		ESetting.ColorPhoneBackgroundExt,
		ESetting.ColorPhoneBackgroundDividers,

		ESetting.ColorPhoneText,
		ESetting.ColorPhoneSelection,
		ESetting.ColorCallKeypadBackground,
		ESetting.ColorCallText,
		ESetting.ColorCallBackground,
		ESetting.ColorAboutText,
		ESetting.ColorCallSelection,
		ESetting.ColorTabIcon,
		ESetting.ColorFilterIcon,
		ESetting.ColorBlack,
		ESetting.ColorWhite,
		ESetting.ColorTransparent,
		ESetting.ColorHangup,
		ESetting.UseRawLogoImages
	);

	/**
	 * PresenterManager creates subclasses through their no-argument constructor, so the lazies
	 * holder and log tag are ready before onCreate runs.
	 */
	protected AbstractPresenter(){
		mLazy = new AbstractPresenterLazies(this);
		mName = getClass().getSimpleName();
	}

	/**
	 * Settings are fetched from the shared graph on each call rather than cached in a field.
	 */
	private Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	/**
	 * Settings observer for color changes. The change gets forwarded to the local
	 * IColorChangedObserver on the main thread.
	 */
	private ISettingsObserver mControllerColorChangeObserver = new ISettingsObserver() {

		@Override
		public void onSettingsChanged( Set< ESetting > eChangedSet ) {
			// Forwarding is posted rather than done inline, and the color observer is looked up
			// inside the task, so a view that unsubscribed or was collected before the task runs
			// is skipped.
			post(() -> {
				// Obviously we care about this only when view exists.
				// So the part that matters is the view observer.
				IColorChangedObserver view = getColorChangedObserver();

				if ( view != null )
					view.onColorsChanged( eChangedSet );
			});
		}
	};

	@Override
	@CallSuper
	@MainThread
	public void onAppShuttingDown() {
		debug("onAppShuttingDown() called");
		// Shutdown only drops the screen observer, which triggers onUnsubscribe; detaching from
		// settings is left to onDestroy, which PresenterManager.shutdown calls right after this.
		unsubscribe();
	}

	@Override
	@CallSuper
	@MainThread
	public void onCreate() {
		debug("onCreate() called");
		// Only changes to the settings in mObservedSettings (the ColorSettings set) reach this
		// observer, and this presenter's field keeps the observer object referenced until
		// onDestroy.
		getSettings().attachWeakObserver( mControllerColorChangeObserver, mObservedSettings );
	}

	@Override
	@CallSuper
	@MainThread
	public void onDestroy() {
		debug("onDestroy() called");

		// Unregister the settings observer for color change, to which the presenter registers when created.
		getSettings().detachObserver( mControllerColorChangeObserver );
		// Clearing the field releases this presenter's own reference once it is detached; the
		// expected order is one onCreate followed by one onDestroy, as PresenterManager drives it.
		mControllerColorChangeObserver = null;
	}

	/**
	 * Output appears only when the client config is in debug mode, unlike the "Firing" line in
	 * firePresenterEvent, which always logs.
	 */
	protected void debug(@Nullable String text) {
		if (ClientConfig.get().isDebugMode()) {
			Log.d(mName, text);
		}
	}

	@MainThread
	@Override
	public void onLowMemory() {
		// override me
	}

	@NonNull
	protected Resources getResources() {
		return getContext().getResources();
	}

	@NonNull
	public String getString(@StringRes int resId) {
		return getContext().getString(resId);
	}

	@NonNull
	public String getString(@StringRes int resId, Object... formatArgs) {
		return getContext().getString(resId, formatArgs);
	}

	@Override
	@CallSuper
	@MainThread
	public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
		debug(String.format("Activity result! Activity = %s, requestCode = %s, resultCode = %s, data = %s",
				activity, requestCode, resultCode, data));
	}

	@Override
	public void subscribeColorObserver(@NonNull IColorChangedObserver observer) {
		// Only one color observer is kept, so a new subscription replaces the previous one rather
		// than adding a second.
		if (mColorObserver != null) {
			unsubscribeColorObserver();
		}
		debug("Subscribing color change observer " + observer.getClass().getSimpleName());
		mColorObserver = new WeakReference<>(observer);
	}

	@Override
	public void unsubscribeColorObserver() {
		if (mColorObserver == null) {
			debug("Cannot unsubscribe a 'null' color change observer");
		} else {
			debug("Unsubscribing color change observer " + mColorObserver.getClass().getSimpleName());
			mColorObserver = null;
		}
	}

	/**
	 * Unlike the other subscriptions, this one simply overwrites any previous observer, with no
	 * logging and no unsubscribe step.
	 */
	public void subscribePermissionsRequestObserver(@NonNull IPermissionsRequestObserver observer) {
		mPermissionsRequestObserver = new WeakReference<>(observer);
	}

	public void unsubscribePermissionsRequestObserver() {
		mPermissionsRequestObserver = null;
	}

	/*
	 * Subscribe to observer
	 */

	@Override
	@CallSuper
	final public synchronized void subscribe(@NonNull IPresenterObserver observer) {
		// Replacing an existing observer goes through unsubscribe, so the subclass sees
		// onUnsubscribe for the old screen before onSubscribe for the new one; both methods are
		// synchronized on this presenter, so a swap is not interleaved with another subscribe or
		// unsubscribe.
		if (mObserver != null) {
			unsubscribe();
		}
		debug("Subscribing observer " + observer.getClass().getSimpleName());

		mObserver = new WeakReference<>(observer);

		onSubscribe();
	}

	@CallSuper
	@MainThread
	protected void onSubscribe() {
		// Override if needed
		debug("Screen subscribed");
	}

	@CallSuper
	@Override
	final public synchronized void unsubscribe() {
		if (mObserver == null) {
			debug("Cannot unsubscribe a 'null' observer");
		} else {
			debug("Unsubscribing observer " + mObserver.getClass().getSimpleName());
			// The reference is cleared before onUnsubscribe runs, so any event fired from that
			// hook finds no observer.
			mObserver = null;
			onUnsubscribe();
		}
	}

	@CallSuper
	@MainThread
	protected void onUnsubscribe() {
		// Override if needed
		debug("Screen unsubscribed");
	}

	/*
	 * Event-handling methods
	 */

	public final void firePresenterEvent(@NonNull IPresenterEventTypeEnum eventType) {
		//noinspection ConstantConditions
		firePresenterEvent(eventType, null, 0);
	}

	/**
	 * Unlike the zero-delay overloads, delivery here is always posted after the given delay, even
	 * when called on the main thread.
	 */
	protected final <EventType extends IPresenterEventTypeEnum> void firePresenterEventDelayed(@NonNull EventType eventType, int delayMs) {
		//noinspection ConstantConditions
		firePresenterEvent(eventType, null, delayMs);
	}

	public final void firePresenterEvent(@NonNull IPresenterEventTypeEnum eventType, @Nullable Object data) {
		firePresenterEvent(eventType, data, 0);
	}

	protected final <EventType extends IPresenterEventTypeEnum, EventData> void firePresenterEvent(@NonNull EventType eventType, @Nullable EventData data, int delayMs) {
		Log.d(mName, "Firing " + eventType);
		final PresenterEvent event = new PresenterEvent(eventType, data);

		// Dispatch events to observers
		if (getPresenterObserver() == null) {
			debug("No observer found for " + eventType.toString());
			return;
		}

		// When no observer is present at fire time, nothing is scheduled at all; otherwise the
		// observer is looked up again when the runnable runs, because a posted or delayed task may
		// run after the screen has unsubscribed or been collected.
		final Runnable runnable = () -> {
			final IPresenterObserver observer = getPresenterObserver();

			if (observer == null) {
				debug("No observer found for " + eventType.toString());
			} else {
				observer.onPresenterEvent2(event);
			}
		};

		// A zero delay on the main thread delivers synchronously, before this method returns; a
		// zero delay from another thread, or any non-zero delay, goes through post. For example,
		// delayMs 500 fired from the main thread still waits 500 ms.
		if (delayMs == 0) {
			if (AndroidUtils.isThisMainThread()) {
				runnable.run();
			} else {
				post(runnable);
			}
		} else {
			post(runnable, delayMs);
		}
	}

	/**
	 * Use this method when you need application context. Note that you should never use
	 * 'Activity.this' because activities get recreated and you would keep old leaked instances of
	 * them.
	 */
	@NonNull
	public Context getContext() {
		// Always the application object, so the returned Context outlives any screen.
		return BriaGraph.application;
	}

	/**
	 * Offload to background thread, not main thread, when screen calls presenter api.
	 */
	final protected boolean offloadLightWork(@NonNull Runnable runnable) {
		// Returns whatever ThreadExecutors reports for the scheduling attempt; nothing here checks
		// it.
		return ThreadExecutors.scheduleLightWork(runnable);
	}

	/**
	 * Offload to main thread, from screen calls in background thread.
	 */
	public boolean post(@NonNull Runnable runnable) {
		return ThreadExecutors.scheduleForegroundWork(runnable);
	}

	/**
	 * Offload to main thread, from screen calls in background thread.
	 * <p/>
	 * This method allows for a delay in the offload.
	 */
	protected boolean post(@NonNull Runnable runnable, int delayMs) {
		return ThreadExecutors.scheduleForegroundWork(runnable, delayMs);
	}

	protected final void requestOnePermission(@NonNull String permission,
											  int requestCode,
											  String explanationMessage) {
		final IPermissionsRequestObserver permissionsRequestObserver = getPermissionsRequestObserver();

		if (permissionsRequestObserver == null) {
			Log.e(mName, "mPermissionsRequestObserver is null.");
			return;
		}

		// The lambda captures the observer strongly, so once the request is posted it is delivered
		// even if the weak reference is cleared before the task runs.
		post(() -> permissionsRequestObserver.requestOnePermission(permission, requestCode, explanationMessage));
	}

	public final void requestMultiplePermissions(Set<String> permissions,
												 @IntRange(from = 0) int requestCode,
												 String explanationMessage) {
		final IPermissionsRequestObserver permissionsRequestObserver = getPermissionsRequestObserver();

		if (permissionsRequestObserver == null) {
			Log.e(mName, "mPermissionsRequestObserver is null.");
			return;
		}

		post(() -> permissionsRequestObserver.requestMultiplePermissions(permissions, requestCode, explanationMessage));
	}

	@Override
	public void explanationDialogCancelled(int requestCode) {
		// A cancelled explanation dialog is reported to the permission helper as a denial for that
		// request code.
		mLazy.getPermissionHelper().handlePermissionResult(requestCode, false);
	}

	@CallSuper
	@MainThread
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull final int[] grantResults) {
		Log.d(mName, String.format("Permission result ready! RequestCode = %s, permissions = %s, grantResults = %s",
				requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));

		// An empty result array is treated as a cancelled dialog and is only logged; the helper is
		// not told, unlike explanationDialogCancelled, which reports a denial.
		if (grantResults.length == 0) {
			Log.d(mName, "Permission dialog was canceled. Request code: " + requestCode);
		} else {
			// The per-permission codes are combined by ListUtils.all with a PERMISSION_GRANTED
			// test, so the helper receives a single flag for the whole request code.
			boolean isGranted = ListUtils.all(grantResults, item -> item == PackageManager.PERMISSION_GRANTED);
			mLazy.getPermissionHelper().handlePermissionResult(requestCode, isGranted);
		}
	}

	public String getToolbarColor() {
		// Returns the raw string value of the ColorNavBar setting; no parsing into a color value
		// happens here.
		return getSettings().getStr(ESetting.ColorNavBar);
	}

	/**
	 * These helpers accept null. dispose ends a single subscription, while clear disposes the
	 * members of a CompositeDisposable but leaves the container usable for new additions.
	 */
	protected void dispose(@Nullable Disposable disposable) {
		if (disposable != null) {
			disposable.dispose();
		}
	}

	protected void clear(@Nullable CompositeDisposable subscription) {
		if (subscription != null) {
			subscription.clear();
		}
	}


	public boolean isWifiOnlyRegistration() {
		return getSettings().getBool(ESetting.FeatureWifiOnlyRegistration);
	}

	/**
	 * True for every network type other than WIFI.
	 */
	public boolean noWiFiConnectivity() {
		return BriaGraph.INSTANCE.getNetworkModule().getConnectionType() != INetworkObserver.ENetworkType.WIFI;
	}

	/*
	 * Private helper methods
	 */

	@Nullable
	private IPresenterObserver getPresenterObserver() {
		// The field is read once into a local, so an unsubscribe on another thread between the
		// null check and get cannot cause a NullPointerException; a cleared weak reference also
		// yields null.
		final WeakReference<IPresenterObserver> observer = mObserver;
		return observer == null ? null : observer.get();
	}

	@Nullable
	private IColorChangedObserver getColorChangedObserver() {
		final WeakReference<IColorChangedObserver> colorObserver = mColorObserver;
		return colorObserver == null ? null : colorObserver.get();
	}

	@Nullable
	private IPermissionsRequestObserver getPermissionsRequestObserver() {
		final WeakReference<IPermissionsRequestObserver> permissionsRequestObserver = mPermissionsRequestObserver;
		return permissionsRequestObserver == null ? null : permissionsRequestObserver.get();
	}

	/**
	 * Implemented on the view side to show the permission prompts; the presenter always reaches it
	 * through post.
	 */
	public interface IPermissionsRequestObserver {
		void requestOnePermission(String permission,
								  int requestCode,
								  String explanationMessage);

		void requestMultiplePermissions(Set<String> permissions,
										int requestCode,
										String explanationMessage);
	}
}
