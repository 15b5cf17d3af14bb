/*
 * Posts a reminder notification each time CallReminders reports one through the observer attached
 * in init; destroy detaches it. Each notification's id comes from the reminder's name and date, so
 * a repeat of the same pair replaces its earlier notification. Tapping it opens the main activity
 * with a decline-reminder action carrying the name and date.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.branding.BrandColors
import com.lanvino.common.util.Log

class NotificationCallReminder(
        val mAppContext: Context,
        private val settings: ISettingsReader<ESetting>,
        private val notificationManager: NotificationManagerCompat,
        private val callReminders: CallReminders,
        private val brandColors: BrandColors
) {

	private val TAG = "NotificationCallReminder"

	/**
	 * Kept in a field because init attaches it with attachWeakObserver; the field keeps it
	 * reachable while this object lives.
	 */
	private val mCallLogAdapterObserver = object: CallReminders.IObserver {
		override fun onCallReminder(name: String, date: String, content: String) {
			updateCallReminderNotification(name, date, content)
		}
	}

	init {
		callReminders.observable.attachWeakObserver(mCallLogAdapterObserver)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val name = mAppContext.getString(R.string.tNotificationChannelRemindersTitle)
			val channel = NotificationChannel("reminders_channel_id", name, NotificationManager.IMPORTANCE_HIGH)
			channel.enableVibration(true)
			channel.enableLights(true)
			notificationManager.createNotificationChannel(channel)
		}
	}

	fun destroy() {
		callReminders.observable.detachObserver(mCallLogAdapterObserver)
	}

	fun updateCallReminderNotification(name: String, date: String, content: String) {
		// For example, hash codes 40 and 30 give 1200 % 1023 = 177; the same id is the
		// PendingIntent request code below.
		val id = Math.abs(name.hashCode() * date.hashCode()) % 1023
		Log.d(TAG, "Call reminder notification update requested. Name = $name, date = $date, content = $content, id = $id")
		val title = mAppContext.getString(R.string.tCallReminder)
		val type = NotificationParams.ENotificationType.CallReminder

		val builder = NotificationCompat.Builder(mAppContext, "reminders_channel_id")
		builder.setShowWhen(false)
		builder.setAutoCancel(true)
		builder.setContentTitle(title)
		builder.setContentText(content)
		builder.setSmallIcon(R.drawable.ic_snooze)
		val intent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
		intent.action = "com.lanvino.voip.action.DECLINE_REMINDER"
		intent.putExtra("KEY_CALL_REMINDER_NAME", name)
		intent.putExtra("KEY_CALL_REMINDER_DATE", date)
		// Reuses a running main activity and brings it forward rather than stacking a new copy.
		intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
		builder.color = brandColors.colorBrandTint
		builder.setColorized(true)
		// FLAG_CANCEL_CURRENT drops an earlier intent with this id, so the tap carries the latest
		// name and date.
		val pendingIntent = PendingIntent.getActivity(mAppContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT)
		builder.setContentIntent(pendingIntent)
		builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
		NotificationHelper.postNotification(id, builder.build(), notificationManager)

		NotificationHelper.addToActiveMap(type, id)
	}
}
