/*
 * Keeps process-wide static bookkeeping for posted notifications and maps domain ids to
 * notification ids by fixed offsets. Callers post through postNotification, which records the post
 * time, and register each id under its type with addToActiveMap. The cancelNotifications overloads
 * later read that type map to find what to cancel. Cancellation runs asynchronously and is delayed
 * so that a notification stays up at least one second after it was posted. All state lives in
 * static maps shared by every caller.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class NotificationHelper
{
	public static final String NOTIFICATION_DISMISSED_ID = "notification_dismissed_id";
	private static final String TAG = "NotificationHelper";
	// map types of notification with unique ids
	public static ConcurrentHashMap<ENotificationType, Set<Integer>> mActiveNotificationsMap = new ConcurrentHashMap<ENotificationType, Set<Integer>>();

	//cache the builders - those might be needed in order to update the notifications
	public static Map <Integer,NotificationCompat.Builder> mCachedBuilders = new HashMap<Integer,NotificationCompat.Builder>();
	/**
	 * Post time in milliseconds per notification id; postNotification writes it and cancelTime
	 * reads it to delay early cancels.
	 */
	private static Map<Integer, Long> mNotificationLiveTimeMap = new HashMap<>();
	
	/**
	 * Reads the brand color setting as a hex ARGB string. Parsing it as a long and narrowing to
	 * int lets a value with the high bit set, such as FF336699, become a negative int instead of
	 * making parseInt overflow. A null or unparsable value falls back to the bundled default
	 * color.
	 */
	public static void setLightsOn(@NonNull NotificationCompat.Builder builder, @NonNull ISettingsReader<ESetting> settings, @NonNull Context context) {
		String argbHex = settings.getStr(ESetting.ColorBrandDefault);
		int ledColor;
		if (argbHex != null) {
			try {
				ledColor = (int)Long.parseLong(argbHex, 16);
			} catch (Exception e) {
				CrashInDebug.with(TAG, e);
				ledColor = context.getResources().getColor(R.color.DefColorBrandDefault);
			}
		} else {
			ledColor = context.getResources().getColor(R.color.DefColorBrandDefault);
		}

		// The color is resolved either way, but lights are only set when LED notifications are
		// enabled: 300 ms on, 1000 ms off.
		if (settings.getBool(ESetting.UseLEDNotifications)) {
			builder.setLights(ledColor, 300, 1000);
		}
	}

	/**
	 * Creates the type's id set on first use; adding an id that is already present leaves the set
	 * unchanged.
	 */
	public static void addToActiveMap(ENotificationType notificationType, int notificationId)
	{
		Set<Integer> notificationIds = mActiveNotificationsMap.get(notificationType);
		if (notificationIds == null)
		{
			notificationIds = new HashSet<Integer>();
			mActiveNotificationsMap.put(notificationType, notificationIds);
		}
		notificationIds.add(notificationId);
	}

	/**
	 * Item 42 maps to 10042, and getConversationIdByNotificationId subtracts the same offset to
	 * get 42 back.
	 */
	public static int generateNotificationId(final Long itemId)
	{
		return (int)(10000+itemId);
	}

	public static int generateFileTransferNotificationId(final Long itemId)
	{
		return (int)(15000+itemId);
	}

	/**
	 * Chat rooms use offset 20000 and file transfers 15000; each has a matching inverse below that
	 * subtracts its offset.
	 */
	public static int generateChatRoomNotificationId(final Long itemId)
	{
		return (int)(20000+itemId);
	}

	public static Long getConversationIdByNotificationId(int notificationID){
		return (long)(notificationID-10000);
	}

	public static Long getChatRoomIdByNotificationId(int notificationID) {
		return (long) (notificationID - 20000);
	}

	public static Long getFileTransferIdByNotificationId(int notificationID) {
		return (long) (notificationID - 15000);
	}

	/**
	 * Returns a random id from 30000 to 30299 inclusive, so repeated calls may return the same id.
	 */
	static int getBriaApiSecurityNotificationId() {
		return ThreadLocalRandom.current().nextInt(0, 300) + 30000;
	}

	/**
	 * Exceptions from notify are reported through CrashInDebug rather than propagated, and the
	 * post time is recorded only when notify returns normally.
	 */
	static public void postNotification(int notificationID, Notification notification, NotificationManagerCompat notificationManager)
	{
		try {
			Log.d(TAG, "postNotification notificationID: " + notificationID);
			notificationManager.notify(notificationID, notification);
			mNotificationLiveTimeMap.put(notificationID, System.currentTimeMillis());
		} catch (Exception e){
			CrashInDebug.with(TAG, e);
		}
	}

	/**
	 * Returns at once. The cancel runs on the computation scheduler after the delay from
	 * cancelTime, and errors are logged rather than thrown.
	 */
	static public void cancelNotification(int notificationID, NotificationManagerCompat notificationManager)
	{
		Completable.timer(cancelTime(notificationID), TimeUnit.MILLISECONDS, Schedulers.computation())
				.subscribe(() -> {
					try {
						Log.d(TAG, "cancelNotification: notificationID: " + notificationID);
						notificationManager.cancel(notificationID);
					} catch (Exception e) {
						Log.e(TAG,"Error canceling notification", e);
					}
				}, e -> Log.e(TAG,"Throwable ", e));
	}

	/**
	 * Delay that keeps a notification up for at least 1000 ms after it was posted. Posted 300 ms
	 * ago gives 700, posted 1500 ms ago gives 0, and an id never posted here gives 0.
	 */
	private static long cancelTime (int notificationID) {
		Long notificationPostedTime = mNotificationLiveTimeMap.get(notificationID);
		return notificationPostedTime != null ?
			Math.max(0,1000 - (System.currentTimeMillis() - notificationPostedTime)) : 0;
	}

	static public void cancelNotifications(int notificationID, ENotificationType type, NotificationManagerCompat notificationManager)
	{
		// Does nothing unless the type has been registered; the id itself need not be in the
		// type's set to be cancelled.
		if (mActiveNotificationsMap.containsKey(type))
		{
			cancelNotification(notificationID, notificationManager);
			mActiveNotificationsMap.get(type).remove(notificationID);
		}
	}

	static public void cancelNotifications(ENotificationType type, NotificationManagerCompat notificationManager)
	{
		if (mActiveNotificationsMap.containsKey(type))
		{
			// Each id's cached builder is dropped too. The set is emptied after the loop rather
			// than inside it, because removing from a HashSet while iterating over it would throw.
			for (Integer notificationID : mActiveNotificationsMap.get(type))
			{
				cancelNotification(notificationID, notificationManager);

				// Remove cached builder bound to notificationID if exists
				if(mCachedBuilders.containsKey(notificationID)) {
					mCachedBuilders.remove(notificationID);
				}
			}
			mActiveNotificationsMap.get(type).clear();
		}
	}

	/**
	 * Cancels every id of every type, then empties the type map itself, so later calls to
	 * addToActiveMap start new sets.
	 */
	static public void cancelNotifications(NotificationManagerCompat notificationManager)
	{
		if (!mActiveNotificationsMap.isEmpty())
		{
			for (Map.Entry<ENotificationType, Set<Integer>> entry: mActiveNotificationsMap.entrySet())
			{
				ENotificationType type = entry.getKey();
				for (Integer notificationID : Objects.requireNonNull(mActiveNotificationsMap.get(type)))
				{
					cancelNotification(notificationID, notificationManager);
				}
			}
			mActiveNotificationsMap.clear();
		}
	}

	/**
	 * Active and incoming call ids add offsets 8000 and 9000 to the call id; for example, call 3
	 * gives 8003 and 9003.
	 */
	public static int generateActiveCallNotificationId(int callId) {
		return 8000 + callId;
	}

	public static int generateIncomingCallNotificationId(int callId) {
		return 9000 + callId;
	}
	
}
