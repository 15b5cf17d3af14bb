/*
 * Keeps one voicemail status-bar notification in step with the notification settings, a
 * string-lookup function and the new-message count. The constructor sets up a silent,
 * low-importance channel on Android O and later. startNotifying combines the three inputs and
 * debounces them for one second. Each resulting value either cancels the notification or posts it
 * under one fixed id. Callers construct the object, then call startNotifying, then call destroy to
 * stop the updates.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class NotificationVM(
        private val mAppContext: Context,
        private val rxSettings: RxSettings,
        private val notificationManager: NotificationManagerCompat,
        private val mwi: Mwi,
        private val getString: Observable<(id: Int) -> String>
) {

    /**
     * Null until startNotifying runs. It holds the combined subscription so that destroy can
     * dispose it.
     */
    private var disposable: Disposable? = null

    companion object {
        private const val TAG = "NotificationVM"

        private const val VOICE_MAIL_CHANNEL_ID = "voice_mail_channel_id"

        private const val CHANNEL_ID_VOICE_MAIL_UPDATED = "voice_mail_channel_id_updated"

        /**
         * The posts, cancels and PendingIntent request code in this class all use this one id. A
         * new post therefore replaces the previous voicemail notification, and a cancel removes
         * it.
         */
        private fun getNotificationId(): Int {
            return NotificationId.voiceMail
        }
    }

    init {
        // Channels exist only from API 26. On older versions no channel is created here, and the
        // builder's channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Replace the old channel with a silent one without vibration
            notificationManager.deleteNotificationChannel(VOICE_MAIL_CHANNEL_ID)

            val name: CharSequence = mAppContext.getString(R.string.tNotificationChannelVoiceMailsTitle)
            // On Android, an app cannot change a channel's sound or importance after the channel
            // has been created. The silent settings therefore go on a channel with a new id.
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(CHANNEL_ID_VOICE_MAIL_UPDATED, name, importance)
            mChannel.enableVibration(false)
            mChannel.setSound(null, mChannel.audioAttributes)

            notificationManager.createNotificationChannel(mChannel)
        }

    }

    fun startNotifying() {

        // Both settings must be on. For example, global true and voicemail false gives false, and
        // the notification is cancelled.
        val notificationAreEnabled: Observable<Boolean> =
                Observables.combineLatest(rxSettings.notificationsEnabled,
                        rxSettings.notificationsVoicemailEnabled) { enabled, voicemailEnabled ->
                    enabled && voicemailEnabled
                }

        // combineLatest emits nothing until each of the three sources has produced a value. After
        // that it emits again whenever any one of them changes.
        disposable = Observables.combineLatest(notificationAreEnabled,
                getString,
                mwi.getTotalCountOfNewMessagesObservableWithInitialValue())
                .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe({
                               Log.d(TAG, "Updating VM notification.")
                               val notificationAreEnabled = it.first
                               val getString = it.second
                               val count = it.third
                               updateNewVoicemailNotification(notificationAreEnabled, count, getString)
                           },
                           { error -> CrashInDebug.with(TAG, "Failed updating notification.", error) })

    }

    /**
     * Only stops future updates. A notification that is already showing stays in place.
     */
    fun destroy() {
        disposable?.dispose()
    }

    private fun updateNewVoicemailNotification(notificationsAreEnabled: Boolean,
                                               totalCount: Mwi.MessageCount,
                                               getString: (id: Int) -> String) {

        Log.d(TAG, "VM status changed")
        // When the settings are off, any notification that is showing is removed, so it cannot
        // display an outdated count.
        if (!notificationsAreEnabled) {
            Log.d(TAG, "Voicemail notification suppressed due to disabled setting.")
            notificationManager.cancel(getNotificationId())
            return
        }

        ensure.that(getString != null)

        // None removes the notification. Some and Exactly both build and post one, and only the
        // text differs between them.
        when (totalCount) {
            Mwi.MessageCount.None -> notificationManager.cancel(getNotificationId())
            Mwi.MessageCount.Some, is Mwi.MessageCount.Exactly -> {
                val title = getString(R.string.tStatusBarNotification)
                val text = when (totalCount) {
                    Mwi.MessageCount.None -> ""
                    Mwi.MessageCount.Some -> getString(R.string.tUndefinedNumberOfVoiceMessage)
                    is Mwi.MessageCount.Exactly -> {
                        // Exactly(1) uses the singular string. Any other value, for example 3, is
                        // formatted into the plural string, and so is 0.
                        if (totalCount.value != 1) {
                            String.format(getString(R.string.tMultipleVoiceMessages), totalCount.value)
                        } else {
                            getString(R.string.tSingleVoiceMessage)
                        }
                    }
                }

                val notificationBuilder = NotificationCompat.Builder(mAppContext,
                                                                     CHANNEL_ID_VOICE_MAIL_UPDATED)
                notificationBuilder.setShowWhen(false)
                notificationBuilder.setContentTitle(title)
                notificationBuilder.setContentText(text)
                // Tapping the notification opens the app's main activity class. The custom action
                // lets that activity tell that it was launched from this notification.
                val intent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
                intent.action = "NOTIFICATION_VOIP_VOICE_MAIL"
                // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code
                // and creates a fresh one carrying this intent.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(mAppContext,
                                                                               getNotificationId(),
                                                                               intent,
                                                                               PendingIntent.FLAG_CANCEL_CURRENT))
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_vm)

                val notification = notificationBuilder.build()
                // FLAG_NO_CLEAR keeps the notification through a user's clear-all. The
                // notification manager's cancel calls above remove it when the count drops to None
                // or the settings are turned off.
                notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
                NotificationHelper.postNotification(getNotificationId(),
                                                    notification,
                                                    notificationManager)
                // After posting, the id is registered with NotificationHelper under the VoiceMail
                // type.
                NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.VoiceMail, getNotificationId())
            }
        }
    }

}
