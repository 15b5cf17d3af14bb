/*
 * Keeps one ongoing notification in sync with the phone's calls by listening to call events and to
 * the active-call notification setting. Every event funnels into updatePhoneNotification. It picks
 * an id, chooses title and text from the call state, reuses or creates a cached builder for that
 * id, posts through NotificationHelper and registers the id under the Call type. Conference calls
 * share a single notification whose id comes from the identity of mConferenceSet. The constructor
 * registers the settings observer and the call listener, and destroy must be called to detach
 * both.
 */
package com.lanvino.common.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.branding.BrandColors;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.lanvino.common.controller.notifications.NotificationParams.ENotificationType.Call;

public class NotificationInCall implements ICallsApiListener {

	private static final String TAG = "NotificationInCall";
	private final Context mAppContext;
	private final NotificationManagerCompat mNotificationManager;
	private final Settings mSettings;
	/**
	 * Refreshed by the settings observer; when it is false, updatePhoneNotification posts nothing.
	 */
	private boolean mNotificationsActiveCallEnabled;
	private final ISettingsObserver mSettingsObserver;
	private final IPhoneCtrlEvents mPhoneC;
	private final BrandColors mBrandColors;

	/**
	 * Call ids seen in a conference. The same set object stays in use and is only cleared, so its
	 * identity hash serves as a stable conference notification id.
	 */
	private Set<Integer> mConferenceSet = new HashSet<>();
	/**
	 * Builders keyed by notification id, reused across updates of the same notification and
	 * removed in onCallEnded.
	 */
	private SparseArray<NotificationCompat.Builder> mBuilders = new SparseArray<>();
	/**
	 * Channel created in the constructor with sound, vibration, lights and badge turned off.
	 */
	static final String CHANNEL_ID = "calls_channel_id";

	NotificationInCall(@NonNull Context appContext, @NonNull ISettingsReader<ESetting> settingsReader, @NonNull PhoneController phoneC, @NonNull NotificationManagerCompat notificationManager, @NonNull final BrandColors brandColors) {
		mAppContext = appContext;

		mNotificationManager = notificationManager;
		mPhoneC = phoneC;
		mBrandColors = brandColors;

		mSettings = Settings.get(mAppContext);

		mNotificationsActiveCallEnabled = settingsReader.getBool(ESetting.NotificationsActiveCallEnabled);
		// This is for Oreo+, we have to define channel on 8.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = mAppContext.getString(R.string.tNotificationChannelCallsTitle);
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			mChannel.enableVibration(false);
			mChannel.enableLights(false);
			mChannel.setShowBadge(false);
			// Passing a null sound makes the channel silent while keeping the audio attributes it
			// already has.
			mChannel.setSound(null, mChannel.getAudioAttributes());
			mNotificationManager.createNotificationChannel(mChannel);
		}

		// Reacts only to the active-call flag, although NotificationsEnabled is also observed.
		// Turning the flag on re-posts for the active call; turning it off cancels every Call
		// notification.
		mSettingsObserver = changedSettings -> {
			if (changedSettings.contains(ESetting.NotificationsActiveCallEnabled)) {
				mNotificationsActiveCallEnabled = settingsReader.getBool(ESetting.NotificationsActiveCallEnabled);
				if (mNotificationsActiveCallEnabled) {
					updatePhoneNotification(mPhoneC.getCallsApi().getActiveCall());
				} else {
					NotificationHelper.cancelNotifications(Call, mNotificationManager);
				}
			}
		};

		Settings.get(mAppContext).attachWeakObserver(mSettingsObserver, EnumSet.<ESetting>of(
						ESetting.NotificationsEnabled,
						ESetting.NotificationsActiveCallEnabled)
		);

		// From here on, call events reach this object until destroy removes it.
		mPhoneC.getCallsApi().addListener(this);
	}

	void destroy(){
		Settings.get(mAppContext).detachObserver(mSettingsObserver);
		mPhoneC.getCallsApi().removeListener(this);
	}

	/**
	 * Only OUTGOING, INCOMING and ACTIVE states post; any other state returns before a builder is
	 * touched.
	 */
	private void updatePhoneNotification(CallInfo callInfo) {

		if(!mNotificationsActiveCallEnabled) {
			return;
		}

		// Call 3 gives id 8003, unless the conference branch below replaces it.
		int mNotificationID = NotificationHelper.generateActiveCallNotificationId(callInfo.getCallId());

		//For conference calls we override notification id, as there is only one notification for all conference call
		if (callInfo.isConference()) {
			// Every current conference call is added, so the set can grow across updates and is
			// only emptied in onCallEnded.
			List<CallInfo> confCallListy = ListUtils.filter(mPhoneC.getCallsApi().getCalls(), CallInfo::isConference);
			for (int i = 0; i < confCallListy.size(); i++) {
				int callId = confCallListy.get(i).getCallId();
				mConferenceSet.add(callId);
			}
			mNotificationID = System.identityHashCode(mConferenceSet);
		}

		final ENotificationType notificationType = Call;
		final String phoneId = callInfo.getRemoteDisplayName();
		String title = "";
		String text = "";

		Log.d(TAG, "callInfo.getState(): " + callInfo.getState() + " incall notification id: " + mNotificationID);

		if (callInfo.getState() == ECallState.OUTGOING) {
			title = mAppContext.getString(R.string.tOutgoingCall);
			text = phoneId;
		} else if (callInfo.getState() == ECallState.INCOMING) {
			title = mAppContext.getString(R.string.tIncomingCall);
			text = phoneId;
		} else if (callInfo.getState() == ECallState.ACTIVE) {

			List<CallInfo> calls = ListUtils.filter(mPhoneC.getCallsApi().getCalls(), CallInfo::isConference);

			// With only one conference leg, the notification falls back to the plain in-progress
			// title and that call's own name.
			if (callInfo.isConference() && calls.size() > 1) {
				title = mAppContext.getString(R.string.tConferenceCallInProgress);
				// The names come from the first two entries of the filtered conference list.
				final String text1 = calls.get(0).getRemoteDisplayName();
				final String text2 = calls.get(1).getRemoteDisplayName();
				text = mAppContext.getString(R.string.tOneAndTwo, text1, text2);
			} else {
				title = mAppContext.getString(R.string.tCallInProgress);
				text = phoneId;
			}
		} else {
			return;
		}

		// Reusing the builder keeps settings from earlier updates, such as the chronometer once
		// the call has gone active.
		NotificationCompat.Builder builder = mBuilders.get(mNotificationID);

		if(builder == null) {
			builder = new NotificationCompat.Builder(mAppContext, CHANNEL_ID);
			mBuilders.put(mNotificationID, builder);
		}


		builder.setShowWhen(false);
		// Ongoing makes the notification non-dismissable; it is left dismissable when the Wear OS
		// notifications setting is on.
		if (!BriaGraph.INSTANCE.getSettings().getBool(ESetting.NotificationsWearOS)) {
			builder.setOngoing(true);
		}
		builder.setContentTitle(title);
		builder.setContentText(text);

		builder.setSmallIcon(R.drawable.ic_stat_notify_incall);

		final Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());

		builder.setColor(mBrandColors.getColorBrandTint());
		builder.setColorized(true);

		intent.setAction("com.lanvino.voip.action.ACTIVE_CALL");
		// Using the notification id as the request code gives each notification its own
		// PendingIntent, and FLAG_CANCEL_CURRENT replaces an older one with the same code.
		builder.setContentIntent(
				PendingIntent.getActivity(
						mAppContext
						, mNotificationID
						, intent
						, PendingIntent.FLAG_CANCEL_CURRENT
				)
		);

		if (callInfo.getState() == ECallState.ACTIVE) {
			builder.setUsesChronometer(true);
		}

		// Registering under Call after posting lets the cancelNotifications overloads find this id
		// later.
		NotificationHelper.postNotification(mNotificationID, builder.build(), mNotificationManager);
		NotificationHelper.addToActiveMap(notificationType, mNotificationID);
	}

	@Override
	public void onActiveCallChanged(@NonNull CallInfo callInfo) {
		Log.d(TAG, "onActiveCallChanged: call state: " + callInfo.getState());
		updatePhoneNotification(callInfo);
	}

	@Override
	public void onCallUpdated(@NonNull CallInfo callInfo) {
		// A conference call not yet in mConferenceSet loses its own 8000-based notification, since
		// conference calls are covered by the shared notification.
		if (callInfo.isConference() && !mConferenceSet.contains(callInfo.getCallId())) {
			NotificationHelper.cancelNotifications(NotificationHelper.generateActiveCallNotificationId(callInfo.getCallId()), Call, mNotificationManager);
		}

		// Refresh the notification when the most important call becomes active (e.g. resumed from hold)
		if (callInfo.getState() == ECallState.ACTIVE
				&& callInfo.equals(mPhoneC.getCallsApi().getMostImportantCall())) {
			Log.d(TAG, "onCallUpdated: " + callInfo.getState().name());
			updatePhoneNotification(callInfo);
		}

	}

	@Override
	public void onCallEnded(@NonNull CallInfo callInfo, boolean lastCall) {
		// Both the call's own builder and the shared conference builder and notification are torn
		// down. The set is cleared so the next conference starts from only its current calls.
		int notificationID = NotificationHelper.generateActiveCallNotificationId(callInfo.getCallId());
		//Remove cached builder (builder for that specific callId)
		mBuilders.remove(notificationID);

		mBuilders.remove(System.identityHashCode(mConferenceSet));
		NotificationHelper.cancelNotifications(System.identityHashCode(mConferenceSet), Call, mNotificationManager);
		mConferenceSet.clear();

		// On the last call, only this call's notification is cancelled. Otherwise, on Oreo and
		// later it is cancelled before the notification is rebuilt for the most important
		// remaining call, while older versions only rebuild.
		if (lastCall) {
			NotificationHelper.cancelNotifications(notificationID, Call, mNotificationManager);
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationHelper.cancelNotifications(notificationID, Call, mNotificationManager);
			}
			updatePhoneNotification(mPhoneC.getCallsApi().getMostImportantCall());
		}

		// When no calls remain, every Call notification is cancelled and all cached builders are
		// dropped, covering ids registered by earlier updates.
		if(mPhoneC.getCallsApi().getCalls().size()==0) {
			NotificationHelper.cancelNotifications(Call, mNotificationManager);
			mBuilders.clear();
		}
	}

	/**
	 * The remaining listener callbacks play no part in the in-call notification.
	 */
	@Override
	public void onNewCall(@NonNull CallInfo callInfo, boolean b) { }

	@Override
	public void onOutputChanged(@NonNull EPhoneAudioOutput ePhoneAudioOutput) { }

	@Override
	public void onCallRecordingStatusChanged() { }

	@Override
	public void onCallRecordingStartRequested() { }
}
