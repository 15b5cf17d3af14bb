/*
 * Posts and removes one push-to-talk notification on a high-importance channel that is created
 * when the object is built. showNotification builds the text from the session state. Tapping opens
 * the PTT activity, and dismissing sends an action to the service class. The notification is
 * posted under tag "PTT" with id 1. dismissNotification cancels that same tag and id pair, so the
 * two must stay in step. Showing again with the same pair replaces the earlier notification
 * instead of adding a second one.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.Log

class NotificationPtt(
        private val application: Application,
        private val settings: ISettingsReader<ESetting>,
        private val notificationManager: NotificationManagerCompat) {
    private val TAG = "NotificationPtt"
    private val CHANNEL_ID = "ptt_channel_id"
    private val NOTIFICATION_TAG = "PTT"

    init {
        // Channels exist only from API 26. Older versions post without one, and the channel id is
        // ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    CHANNEL_ID,
                    application.getString(R.string.tPushToTalk),
                    NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showNotification(pttSession: PttConversations.PttSession) {
        Log.d(TAG, "Showing notification for PTT.")

        val notification: Notification = NotificationCompat.Builder(application, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_stat_notify_incall)
            setShowWhen(false)
            setColorized(true)
            // The tint comes from a colour string in the settings, decoded when each notification
            // is built, so a setting change applies on the next show.
            setColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
            setCategory(NotificationCompat.CATEGORY_CALL)
            setContentTitle(application.getString(R.string.tPushToTalk))
            setContentText(getContentText(pttSession))
            // Tapping the notification removes it as well as opening the activity.
            setAutoCancel(true)
            val intent = Intent(application, ModuleClassFinder.instance.pttActivityClass)
            intent.putExtra("AVOID_WIZARD", true)
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 1 and an
            // equal intent, so the extra is always freshly attached.
            setContentIntent(PendingIntent.getActivity(application, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT))
            val deleteIntent = Intent(application, ModuleClassFinder.instance.serviceClass)
            deleteIntent.action = "NOTIFICATION_DISMISSED_PTT"
            // Swiping the notification away starts the service class with this action. What
            // happens then is decided by the service.
            setDeleteIntent(PendingIntent.getService(application, 1, deleteIntent, 0))
            setFullScreenIntent(PendingIntent.getActivity(application, 1, Intent(), 0), true)
        }.build()

        Log.d(TAG, "Showing notification.")
        // The tag and the id together identify the notification. dismissNotification must use the
        // same pair to remove it.
        notificationManager.notify(
                NOTIFICATION_TAG,
                1,
                notification)
    }

    /** The channel or the person of the session, or that it is still connecting. */
    private fun getContentText(pttSession: PttConversations.PttSession): String {
        // Any session that is not Some gives an empty text rather than an error.
        val session = pttSession as? PttConversations.PttSession.Some ?: return ""
        if (session is PttConversations.PttSession.Some.Ongoing &&
                session.state == PttConversations.PttSession.Some.Ongoing.State.Initiated) {
            return application.getString(R.string.tPttConnecting)
        }
        // With no else branch, this only compiles if the two cases cover every SessionKind, so a
        // new kind must be handled here.
        return when (val kind = session.sessionKind) {
            is PttConversations.PttSession.Some.SessionKind.Channel -> kind.channelId
            is PttConversations.PttSession.Some.SessionKind.OneToOne -> kind.identity.username
        }
    }

    fun dismissNotification() {
        Log.d(TAG, "Dismissing notification.")
        notificationManager.cancel(NOTIFICATION_TAG, 1)
    }

}
