/*
 * Keeps one buddy-request notification in step with the pending request count and two notification
 * toggles. trackBuddyRequests combines the toggles, the request count and a string-lookup
 * function, and on each emission either cancels the notification or posts it again under a single
 * fixed id and records it in the helper's active map. combineLatest emits only after all three
 * sources have emitted once, and then again on any change. Calling trackBuddyRequests again
 * disposes the earlier subscription first, and destroy ends it.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Utils
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.Observables

class NotificationBuddyRequest(private val application: Application,
                               private val settings: ISettingsReader<ESetting>,
                               private val rxSettings: RxSettings,
                               private val notificationManager: NotificationManagerCompat,
                               private val buddyRequests: BuddyRequests,
                               private val getString: Observable<(Int) -> String>) {

    /**
     * The current subscription, replaced by trackBuddyRequests and disposed by destroy.
     */
    private var disposable: Disposable? = null

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The older channel is removed, and the builder below uses the new channel id with
            // vibration and the bundled im_sound.
            notificationManager.deleteNotificationChannel("requests_channel_id")
            val name = application.getString(R.string.tNotificationChannelRequestsTitle)
            val channel = NotificationChannel("requests_channel_id_updated", name, NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            channel.setSound(Uri.parse("android.resource://" + application.packageName + "/raw/im_sound"), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build())
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun trackBuddyRequests() {
        disposable?.dispose()

        // Notifications show only when both the global and the buddy-request toggles are on.
        val notificationsAreEnabledInSettings = Observables.combineLatest(
                rxSettings.notificationsEnabled, rxSettings.notificationsBuddyRequestEnabled)
                .map { it.first && it.second }

        val requestCountObservable = buddyRequests.requestCountObservable

        // Any error prints a stack trace and ends the subscription, after which nothing updates
        // until trackBuddyRequests is called again.
        disposable = Observables.combineLatest(notificationsAreEnabledInSettings, requestCountObservable, getString)
                .subscribe(Consumer{
                    val areEnabled = it.first
                    val requestCount = it.second
                    val getString = it.third

                    // Turning either toggle off removes a notification that is already showing.
                    if (!areEnabled) {
                        notificationManager.cancel(notificationId)
                        return@Consumer
                    }

                    // Once no requests remain the notification is removed even when toggles are
                    // on.
                    if (requestCount.allRequests == 0) {
                        notificationManager.cancel(notificationId)
                        return@Consumer
                    }

                    // With requests pending but none new, nothing is posted, so any notification
                    // already showing stays as it is.
                    if (requestCount.newRequests > 0) {
                        // For 3 new requests the plural string is formatted with 3; for exactly 1
                        // the singular string is used.
                        val message = if (requestCount.newRequests > 1)
                        {
                            val multiResString = getString(R.string.tNewBuddyRequestMultiple)
                            String.format(multiResString, requestCount.newRequests)
                        }
                        else { getString(R.string.tNewBuddyRequest) }

                        val notificationBuilder = NotificationCompat.Builder(application, "requests_channel_id_updated")
                        notificationBuilder.setShowWhen(false)
                        notificationBuilder.setContentTitle(message)
                        notificationBuilder.setAutoCancel(true)

                        NotificationHelper.setLightsOn(notificationBuilder, settings, application)

                        val intentOpenScreen = Intent(application, ModuleClassFinder.instance.mainActivityClass)
                        intentOpenScreen.action = "NOTIFICATION_NEW_BUDDY_REQUEST"

                        // FLAG_CANCEL_CURRENT replaces the earlier PendingIntent under the same
                        // request code, so only the latest one is live.
                        val pendingIntent = PendingIntent.getActivity(application, notificationId, intentOpenScreen, PendingIntent.FLAG_CANCEL_CURRENT)

                        notificationBuilder.setContentIntent(pendingIntent)
                        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_new_buddy)
                        notificationBuilder.setWhen(System.currentTimeMillis()).setAutoCancel(true)
                        // Chromebooks get the bundled sound and other devices the default
                        // notification tone; from Android O the channel's sound and vibration
                        // apply instead.
                        val path = if (Utils.System.isChromebook(application)) "android.resource://" + application.packageName + "/raw/im_sound" else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()
                        notificationBuilder.setSound(Uri.parse(path))
                        // The pattern waits 0 ms, vibrates 1000 ms, then pauses 1000 ms.
                        notificationBuilder.setVibrate(longArrayOf(0, 1000, 1000))
                        val notification = notificationBuilder.build()

                        NotificationHelper.postNotification(notificationId, notification, notificationManager)
                        NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.XmppSubscRequest, notificationId)
                    }
                }, Consumer<Throwable> { it.printStackTrace() })
    }

    fun destroy() {
        disposable?.dispose()
    }

    /**
     * A fixed id, so every post replaces the previous buddy-request notification instead of adding
     * another.
     */
    private val notificationId: Int
        get() = NotificationId.buddyRequest
}
