/*
 * Shows an ongoing notification while remote debugging reports a connection, but only while a user
 * setting allows it. Status messages from the remote debug controller drive the display. For the
 * REMOTE_DEBUG category, the message's notifBar flag decides whether to show or cancel. The
 * setting is cached in a field and kept current by a settings observer, which also cancels the
 * notification when the setting is turned off. Both observers are attached in init and detached in
 * destroy. The RemoteDebug enum ordinal serves as the notification id for posting and cancelling,
 * and as the request code of the tap intent.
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
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder

class NotificationRemoteDebug(
    val mAppContext: Context,
    private val notificationManager: NotificationManagerCompat,
    private val remoteDebugController: RemoteDebugController,
    private val settings: Settings
) : IRemoteDebugCtrlObserver {
    private val TAG = "NotificationRemoteDebug"
    /**
     * This cached copy of the setting is read on each update, so it is not re-queried from
     * Settings.
     */
    private var mNotificationsRemoteDebugEnabled: Boolean
    /**
     * It is kept in a field so that destroy can detach this exact instance, and so that this class
     * holds a reference to it.
     */
    private var mSettingsObserver: ISettingsObserver

    init {
        remoteDebugController.observable.attachWeakObserver(this)


        // The starting value is read once here. After that, only the observer below changes it.
        mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
        // Cancels the remote debug notification once the setting gets disabled
        mSettingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                if (changedSettings.contains(ESetting.NotificationsRemoteDebugEnabled)) {
                    mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
                    // Cancelling uses the same id that updateRemoteDebugNotification posts with,
                    // so a visible notification goes away right away.
                    if (!mNotificationsRemoteDebugEnabled) notificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
                }
            }
        }
        // The set limits callbacks to this setting. The callback still checks the changed set
        // before acting.
        settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsRemoteDebugEnabled))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannelName = mAppContext.getString(R.string.tNotificationChannelServiceMessagesTitle)
            val serviceChannelDescription = mAppContext.getString(R.string.tNotificationChannelServiceMessagesDescription)
            // Minimum importance keeps these service messages silent and low in the shade.
            val importance = NotificationManager.IMPORTANCE_MIN
            // This channel id must match the one passed to the builder in
            // updateRemoteDebugNotification.
            val serviceMessageChannel = NotificationChannel("service_messages_channel_id", serviceChannelName, importance)
            serviceMessageChannel.description = serviceChannelDescription
            serviceMessageChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(serviceMessageChannel)
        }
    }

    /**
     * This stops both callbacks. It does not cancel a notification that is already showing.
     */
    fun destroy() {
        remoteDebugController.observable.detachObserver(this)
        settings.detachObserver(mSettingsObserver)
    }

    // region IRemoteDebugCtrlObserver implementation
    override fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus) {
        // Messages of any other category are ignored here.
        when {
            remoteDebugStatusMessage.category === RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG -> {
                updateRemoteDebugNotification(remoteDebugStatusMessage.notifBar)
            }
        }
    }
    // endregion

    fun updateRemoteDebugNotification(show: Boolean) {
        // Both conditions must hold. For example, show=true with the setting off still takes the
        // cancel branch.
        if (show && mNotificationsRemoteDebugEnabled) {
            val notificationId = NotificationParams.ENotificationType.RemoteDebug.ordinal
            val notification = NotificationCompat.Builder(mAppContext, "service_messages_channel_id").apply {
                setShowWhen(false)
                setContentTitle(mAppContext.getString(R.string.tRemoteDebug))
                setContentText(mAppContext.getString(R.string.tRemoteDebugIsConnected))
                // An ongoing notification cannot be swiped away, so only a cancel removes it.
                setOngoing(true)
                val contentIntent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
                contentIntent.action = "NOTIFICATION_HDA"
                setContentIntent(PendingIntent.getActivity(mAppContext, notificationId, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                setSmallIcon(R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging)
            }.build()

            NotificationHelper.postNotification(notificationId, notification, notificationManager)
            // The post is also recorded under its type in the helper's active map.
            NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.RemoteDebug, notificationId)
        } else {
            // Cancelling by id is harmless when nothing is currently posted.
            notificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
        }
    }
}
