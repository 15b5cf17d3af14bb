/*
 * Asks the user, through a high-importance notification, whether a client named by a user-agent
 * string may use the socket API, and reports the answer to an AccessListener. showNotification
 * builds the notification with accept and decline actions and a delete intent, all aimed at the
 * module's service class and carrying the user agent and notification id as extras. handleAction
 * reads those extras back, calls the listener and cancels the notification by that id.
 * attachListener must run before handleAction receives an intent with a known action, because the
 * listener is lateinit.
 */
package com.lanvino.common.notification

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.briaapi.AccessListener
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

class NotificationBriaApi(

        private val application: Application,
        private val notificationManager: NotificationManagerCompat,
        private val settings: Settings
) {

    /**
     * Reading this before attachListener throws UninitializedPropertyAccessException, so
     * handleAction depends on attachListener having run first.
     */
    private lateinit var listener: AccessListener
    private val TAG = "NotificationBriaApi"

    init {
        // Channels exist only from Android O; the channel id here must match the one passed to the
        // builder in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val briaSocketApiChannelName = application.getString(R.string.tBriaSocketApi)
            notificationManager.createNotificationChannel(NotificationChannel("bria_web_socket_api_channel",
                    briaSocketApiChannelName, NotificationManager.IMPORTANCE_HIGH))

        }
    }

    fun attachListener(listener: AccessListener) {
        this.listener = listener
    }

    @SuppressLint("NewApi")
    fun showNotification(userAgent: String) {
        Log.d(TAG, "Creating security notification for bria api")

        val builder = NotificationCompat.Builder(application, "bria_web_socket_api_channel")
        builder.setSmallIcon(R.drawable.company_logo)
        builder.setShowWhen(false)
        builder.setColorized(true)
        // The brand tint comes from settings as a string and is decoded on every call, so a
        // changed setting affects the next notification.
        builder.color = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))
        builder.setCategory(NotificationCompat.CATEGORY_EVENT)
        builder.setContentTitle(application.getString(R.string.tBriaSocketApi))
        builder.setStyle(NotificationCompat.BigTextStyle()
                .bigText(application.getString(R.string.tBriaSocketApiAccsesRequest, userAgent)))
        builder.setAutoCancel(true)

        // One id serves as the notify id, the cancel id in handleAction and the request code of
        // the accept and decline intents.
        val notificationApiAccessId = NotificationHelper.getBriaApiSecurityNotificationId()

        val dismissIntent = Intent(application, ModuleClassFinder.instance.serviceClass)
        dismissIntent.action = "NOTIFICATION_DISMISSED_BRIA_API"
        dismissIntent.putExtra(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, userAgent)
        dismissIntent.putExtra(NOTIFICATION_API_ACCESS_ID_EXTRA, notificationApiAccessId)
        // Swiping the notification away sends this intent, which handleAction treats the same as a
        // decline.
        builder.setDeleteIntent(PendingIntent.getService(application, 1, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT))

		val acceptIntent = Intent(application, ModuleClassFinder.instance.serviceClass)
        acceptIntent.action = "NOTIFICATION_ACCEPT_API_ACCESS"
        acceptIntent.putExtra(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, userAgent)
        acceptIntent.putExtra(NOTIFICATION_API_ACCESS_ID_EXTRA, notificationApiAccessId)

        // Accept and decline share a request code, but their actions differ, so Android keeps them
        // as separate PendingIntents.
        val piVoice = PendingIntent.getService(application, notificationApiAccessId, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.drawable.ic_accept_file, application.getString(R.string.tAccept), piVoice)

        val declineIntent = Intent(application, ModuleClassFinder.instance.serviceClass)
        declineIntent.action = "NOTIFICATION_DECLINE_API_ACCESS"
        declineIntent.putExtra(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, userAgent)
        declineIntent.putExtra(NOTIFICATION_API_ACCESS_ID_EXTRA, notificationApiAccessId)

        val declinePendingIntent = PendingIntent.getService(application, notificationApiAccessId, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.drawable.ic_transfer_declined, application.getString(R.string.tDecline), declinePendingIntent)

        Log.d(TAG, "Showing notification.")

        notificationManager.notify(notificationApiAccessId, builder.build())
    }

    fun handleAction(intent: Intent?) {
        // Intents without an action are ignored without touching the listener or the notification.
        if (intent == null || intent.action == null) {
            return
        }

        val userAgent = intent.extras?.getString(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA)
        if (userAgent == null) {
            CrashInDebug.with(TAG, "Missing agent value")
            return
        }

        // Bundle.getInt returns 0 for a missing key, so this is null only when the intent has no
        // extras at all.
        val notificationApiAccessId = intent.extras?.getInt(NOTIFICATION_API_ACCESS_ID_EXTRA)
        if (notificationApiAccessId == null) {
            CrashInDebug.with(TAG, "Missing id value")
            return
        }

        // An unknown action calls no listener method but still falls through to the cancel below.
        when (intent.action) {
            "NOTIFICATION_ACCEPT_API_ACCESS" -> listener.onAllowed(userAgent)
            "NOTIFICATION_DECLINE_API_ACCESS",
            "NOTIFICATION_DISMISSED_BRIA_API" -> listener.onDeclined(userAgent)
        }

        notificationManager.cancel(notificationApiAccessId)
    }

    companion object {
        const val NOTIFICATION_API_ACCESS_ID_EXTRA = "NOTIFICATION_API_ACCESS_ID_EXTRA"
        const val NOTIFICATION_API_ACCESS_APPLICATION_EXTRA = "NOTIFICATION_API_ACCESS_APPLICATION_EXTRA"
    }
}
