/*
 * Supplies static helpers for message notifications. They check whether the user's own presence is
 * Do Not Disturb, apply pre-Oreo sound and vibration to a notification builder from the alert
 * settings, and read a conversation item's display name.
 */
package com.lanvino.common.notification;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.OwnPresenceRepository;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.Utils;

public class NotificationMessagesHelper
{
	private static final String TAG = "NotificationMessagesHelper";

	/**
	 * Returns true if either the live presence or the presence stored in settings is Do Not
	 * Disturb. The stored one is checked only when the live one is not DND, and an empty stored
	 * value counts as not DND.
	 */
	public static boolean isPresenceStatusDnd(final OwnPresenceManager ownPresenceManager,
											  final OwnPresenceRepository mOwnPresenceRepository) {
		boolean dndCase = false;

		if (ownPresenceManager.getPresence().getStatus() == EPresenceStatus.DoNotDisturb) {
			Log.d(TAG, "Presence status is DND (OwnPresenceManager).");
			dndCase = true;
		} else {
			Optional<OwnPresence> ownPresence = mOwnPresenceRepository.getPresenceFromSettings();
			if (ownPresence.getHasValue() && ownPresence.getValue().getStatus() == EPresenceStatus.DoNotDisturb) {
				Log.d(TAG, "Presence status is DND (OwnPresenceRepository).");
				dndCase = true;
			}
		}
		return dndCase;
	}

	public static void setSoundAndVibration(final NotificationCompat.Builder builder,
											final OwnPresenceManager ownPresenceManager,
											final Context context) {
		// Only below Oreo; from Oreo on the notification channel decides
		if (ownPresenceManager.getPresence().getStatus() != EPresenceStatus.DoNotDisturb &&
			Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			boolean playSound = Settings.get(context).getBool(ESetting.ImAlertSound);
			boolean playVibration = Settings.get(context).getBool(ESetting.ImAlertVibration);

			// While any call is in progress, this setting silences both sound and vibration.
			if (Settings.get(context).getBool(ESetting.NoImAlertWhileOnCall)) {
				if (BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0) {
					playSound = false;
					playVibration = false;
				}
			}

			if (playSound) {
				String notificationSound;
				// Chromebooks always use the bundled im_sound raw resource as an android.resource
				// URI; other devices use the configured text tone.
				if (Utils.System.isChromebook(context)) {
					notificationSound = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()  + "/raw/im_sound";
				} else {
					notificationSound = Settings.get(context).getStr(ESetting.ImAlertTextTone);
				}
				// A tone on external storage can't be read without the storage permission, so the
				// silent ringtone value is used instead.
				if (notificationSound.contains("/external/")
						&& ! PermissionHandler.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					notificationSound = context.getString(R.string.tSilentRingtone);
				}

				// An empty tone leaves the builder's sound unchanged.
				if (!TextUtils.isEmpty(notificationSound)) {
					builder.setSound(Uri.parse(notificationSound));
				}
			}

			if (playVibration)
			{
				// Starts at once, vibrates for 1000 ms, then pauses for 1000 ms.
				final long[] pattern = new long[3];
				pattern[0] = 0;
				pattern[1] = 1000;
				pattern[2] = 1000;
				builder.setVibrate(pattern);
			}
		}
	}

	/**
	 * Returns the buddy display name stored on the conversation list item.
	 */
	public static String getDisplayName(final ConversationListItemData conversationListItemData) {
		return conversationListItemData.getBuddyDispplayName();
	}
}
