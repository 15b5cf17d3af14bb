/*
 * Coordinates the app's notification objects. The status notification is built at once, and the
 * call log, reminder, in-call, incoming-call, message, chat-room, file-transfer and remote-debug
 * notifications are built only when the controllers observable emits on the main thread. Two
 * settings and locale changes are watched: turning notifications off or logging out cancels
 * everything, and a locale change reruns setupNotifications once settings exist. Incoming intents
 * go to the five notifications that handle actions, and destroy disposes the subscriptions before
 * tearing down each notification object.
 */
package com.lanvino.common.notification;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.OwnPresenceRepository;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.localization.LocaleChangedObservable;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.branding.BrandColors;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.Set;

public class NotificationsHandler implements ISettingsObserver {
	private static final String TAG = "NotificationsHandler";

	/**
	 * One NotificationManagerCompat is handed to every notification object and to the cancel-all
	 * helper, so they all post and cancel through the same manager.
	 */
	private final NotificationManagerCompat mNotificationManager;

	private Context mAppContext;

	private NotificationStatus 		mNotificationStatus;
	private NotificationCallLog 	mNotificationCallLog;
	private NotificationCallReminder mNotificationCallReminder;
	private NotificationIncomingCall mNotificationIncomingCall;
	private NotificationInCall      mNotificationInCall;
	private NotificationMessages	mNotificationMessages;
	private NotificationChatRoom	mNotificationChatRoom;
	private NotificationFileTransfer mNotificationFileTransfer;
	private NotificationRemoteDebug mNotificationRemoteDebug;
	/**
	 * Null until the controllers observable first emits; setupNotifications, onSettingsChanged and
	 * destroy dereference it, so they assume that emission has already happened.
	 */
	private Settings 				mSettings;
	private Disposable 				mLocaleChangeDisposable;
	@NonNull
	private final BrandColors 		mBrandColors;

	private Disposable mControllersDisposable;

	/**
	 * Only these two keys reach onSettingsChanged; a key added here needs a matching branch there.
	 */
	private final Set<ESetting> mObservedSettings = EnumSet.of(
			ESetting.NotificationsEnabled,
			ESetting.ProvisioningState);

	public NotificationsHandler(
			@NonNull Context context,
			IAccounts accounts,
			@NonNull Observable<Object> controllersObservable,
			NotificationManagerCompat mNotificationManager,
			OwnPresenceManager ownPresenceManager,
			OwnPresenceRepository ownPresenceRepository,
			ChatApi chatApi,
			ImData imData,
			LocaleChangedObservable localeChangedObservable,
			BrandColors brandColors)
	{
		// The application context is kept, so the long-lived notification objects never hold an
		// Activity.
		mAppContext = context.getApplicationContext();

		this.mNotificationManager = mNotificationManager;
		// Status is the only notification built before controllers are ready, which lets
		// createTemporaryStatus and updateServiceNotification work early.
		mNotificationStatus = new NotificationStatus(mAppContext, this.mNotificationManager, accounts);

		mBrandColors = brandColors;

		// Each emission fetches Settings, registers this observer, builds the remaining
		// notification objects from BriaGraph and then calls setupNotifications; a failure is only
		// logged, leaving those fields null.
		mControllersDisposable = controllersObservable
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(o -> {
					mSettings = Settings.get(context);
					mSettings.attachWeakObserver(this, mObservedSettings);
					mNotificationCallLog = new NotificationCallLog(mAppContext, accounts, this.mNotificationManager, BriaGraph.INSTANCE.getCallLogApi(), BriaGraph.INSTANCE.getPttCallLog(), BriaGraph.INSTANCE.getRxSettings(), BriaGraph.INSTANCE.getPushToTalk());
					mNotificationRemoteDebug = new NotificationRemoteDebug(mAppContext, this.mNotificationManager, BriaGraph.INSTANCE.getRemoteDebugController(), mSettings);
					mNotificationCallReminder = new NotificationCallReminder(mAppContext, mSettings, this.mNotificationManager, BriaGraph.INSTANCE.getCallReminders(), mBrandColors);
					mNotificationInCall = new NotificationInCall(mAppContext, mSettings, BriaGraph.INSTANCE.getPhoneCtrl(), this.mNotificationManager, mBrandColors);
					mNotificationIncomingCall = new NotificationIncomingCall(mAppContext, accounts, this.mNotificationManager, ownPresenceManager, BriaGraph.INSTANCE.getPhoneCtrl(), mBrandColors, BriaGraph.INSTANCE.getSystemServices());
					mNotificationMessages = new NotificationMessages(mAppContext, this.mNotificationManager, ownPresenceManager, ownPresenceRepository, chatApi, imData, mBrandColors);
					mNotificationChatRoom = new NotificationChatRoom(mAppContext, this.mNotificationManager, ownPresenceManager, ownPresenceRepository, chatApi, imData, mBrandColors);
					mNotificationFileTransfer = new NotificationFileTransfer(mAppContext, this.mNotificationManager, ownPresenceManager, ownPresenceRepository, chatApi, imData, mBrandColors);
					setupNotifications();
				}, e -> Log.fail(TAG, TAG + ": Failed to load controllers" ,e));

		// The null check drops locale signals that arrive before the controllers emission has set
		// mSettings.
		mLocaleChangeDisposable = localeChangedObservable.getRxObservable()
				.subscribe(
						signal -> { if (mSettings != null) setupNotifications(); },
						e-> CrashInDebug.with(TAG, e));
	}

	/**
	 * Disposing both subscriptions first stops a late emission from rebuilding notifications
	 * mid-teardown; then all posted notifications are cancelled and every notification object is
	 * destroyed.
	 */
	public void destroy() {
		Log.d(TAG, "die: Destroying NotificationHandler");

		// Disposes only when still active and clears the field, so a second destroy skips this
		// step.
		if(mControllersDisposable != null && !mControllersDisposable.isDisposed()) {
			mControllersDisposable.dispose();
			mControllersDisposable = null;
		}

		if (mLocaleChangeDisposable != null) {
			mLocaleChangeDisposable.dispose();
			mLocaleChangeDisposable = null;
		}

		NotificationHelper.cancelNotifications(mNotificationManager);

		mSettings.detachObserver(this);

		mNotificationCallLog.destroy();
		mNotificationCallReminder.destroy();
		mNotificationRemoteDebug.destroy();
		mNotificationInCall.destroy();
		mNotificationIncomingCall.destroy();
		mNotificationStatus.destroy();
		mNotificationMessages.destroy();
		mNotificationChatRoom.destroy();
		mNotificationFileTransfer.destroy();
		Log.d(TAG, "die: Destroyed NotificationHandler");
	}

	// ISettingsObserver
	@Override
	public void onSettingsChanged(@NonNull Set<ESetting> event) {
		// The branches exclude each other: if one event holds both keys, only the
		// NotificationsEnabled branch runs; turning notifications back on posts nothing here.
		if (event.contains(ESetting.NotificationsEnabled)) {
			final boolean notificationsEnabled = mSettings.getBool(ESetting.NotificationsEnabled);
			if (!notificationsEnabled) {
				NotificationHelper.cancelNotifications(mNotificationManager);
			}
		} else if(event.contains(ESetting.ProvisioningState)) {
			// Login state comes from provisioning, not from the event; only LoggedOut cancels, and
			// other states leave posted notifications alone.
			final EProvisioningState state = BriaGraph.INSTANCE.getProvisioning().getLoginState();
			if (state == EProvisioningState.LoggedOut) {
				Log.d(TAG, "onSettingsChanged: logged out - cancel notification");
				NotificationHelper.cancelNotifications(mNotificationManager);
			}
		}
	}
	///////////////////////////////////////////////////////////////

	public void notifyServiceAvailable() {
		setupNotifications();
	}

	public void setupNotifications() {
		// Returns without posting while notifications are disabled; otherwise it refreshes status
		// and the three chat-related notifications, leaving call, reminder and debug ones
		// untouched.
		final boolean notificationsEnabled = mSettings.getBool(ESetting.NotificationsEnabled);
		if (!notificationsEnabled) return;

        mNotificationStatus.setupNotification();
		mNotificationMessages.setupNotification();
		mNotificationChatRoom.setupNotification();
		mNotificationFileTransfer.setupNotification();
	}

	/**
	 * The same intent is offered to all five handlers in this fixed order; no filtering by action
	 * happens here.
	 */
	public void handleActions(Intent intent) {
        mNotificationCallLog.handleAction(intent);
		mNotificationIncomingCall.handleAction(intent);
		mNotificationMessages.handleAction(intent);
		mNotificationChatRoom.handleAction(intent);
		mNotificationFileTransfer.handleAction(intent);
	}

	public void createTemporaryStatus(ControllersService service) {

		// Reads through Settings.get instead of mSettings, so it works even before the controllers
		// emission.
		final boolean notificationsEnabled = Settings.get(mAppContext).getBool(ESetting.NotificationsEnabled);
		if (notificationsEnabled) {
			mNotificationStatus.createTemporaryStatus(service);
		}
	}

    public void updateServiceNotification() {
		mNotificationStatus.setupNotification();
    }

	/**
	 * Unlike destroy, only cancels posted notifications; subscriptions and notification objects
	 * stay alive.
	 */
	public void onShutdown() {
		NotificationHelper.cancelNotifications(mNotificationManager);
	}
}
