/*
 * Keeps a single ongoing status notification in step with account registration, network changes
 * and one settings switch, and posts it as the foreground notification of the controller service.
 * The constructor creates the low-importance channel on Android O and later, then attaches this
 * object as the account change and state observer, along with settings and network observers. Each
 * of these events leads to updateAccountNotification, which counts accounts by state, picks an
 * icon, priority, text and tap action, and posts the result through startForeground under a fixed
 * id. createTemporaryStatus posts a placeholder under that same id, and destroy removes the
 * notification and detaches the account and network observers.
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
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.util.ControllersService
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

/**
 * This class manages the status notification that is displayed in the Android notification bar.  It's also used to display a call to action to fix an
 * anomalous state like not logged in.
 */
class NotificationStatus(val mAppContext: Context, private val notificationManager: NotificationManagerCompat, private val mAccountsC: IAccounts) : IAccountsChangeObserver, IAccountsStateObserver {

    private val TAG = javaClass.simpleName
    private val mSettings = Settings.get(this.mAppContext)
    /**
     * Cached copy of the setting. updateAccountNotification does nothing while it is false, and
     * only the settings observer below refreshes it.
     */
    private var mNotificationsStatusEnabled = mSettings.getBool(ESetting.NotificationsStatusEnabled)
    private val mSettingsObserver: ISettingsObserver
    /**
     * Kept as a field so the same instance can be passed to detachObserver in destroy.
     */
    private val mNetworkObserver: INetworkObserver

    init {
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the channel id passed to the builders below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = mAppContext.getString(R.string.tNotificationChannelConnectivityTitle)
            val description = mAppContext.getString(R.string.tNotificationChannelConnectivityDescription)
            val importance = NotificationManager.IMPORTANCE_LOW
            // The builders in updateAccountNotification and createTemporaryStatus repeat this
            // literal id, so a change here must be made there too.
            val channel = NotificationChannel("connectivity_channel_id", name, importance)
            channel.description = description
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
        mSettingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                // The observer is registered for this setting alone, but the set is still checked
                // before the cached value is read again.
                if (changedSettings.contains(ESetting.NotificationsStatusEnabled)) {
                    mNotificationsStatusEnabled = mSettings.getBool(ESetting.NotificationsStatusEnabled)
                    if (mNotificationsStatusEnabled) {
                        updateAccountNotification()
                    } else {
                        // Turning the setting off removes the foreground notification; if no
                        // service instance exists, nothing happens.
                        ControllersService.get()?.stopForeground(true)
                    }
                }
            }
        }
        mNetworkObserver = object : INetworkObserver {
            // Both connect and disconnect rebuild the status, because its text and icon depend on
            // connectionType being NONE or WIFI.
            override fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType) {
                updateAccountNotification()
            }

            override fun onNetworkDisconnected() {
                updateAccountNotification()
            }
        }
        BriaGraph.settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsStatusEnabled))
        BriaGraph.networkModule.attachWeakObserver(mNetworkObserver)
        mAccountsC.attachChangeObserver(this)
        mAccountsC.attachStateObserver(this)
    }

    /**
     * Creates notification for all registered accounts.
     */
    fun setupNotification() {
        updateAccountNotification()
    }

    /**
     * The notification is removed first; the account and network callbacks are then detached so
     * those events stop rebuilding it.
     */
    fun destroy() {
        ControllersService.get()?.stopForeground(true)

        mAccountsC.detachChangeObserver(this)
        mAccountsC.detachStateObserver(this)
        BriaGraph.networkModule.detachObserver(mNetworkObserver)
    }

    /**
     * Both posting paths use this id, so the real status replaces the temporary one in place.
     */
    private val notificationId: Int
        get() = NotificationId.sERVICE_NOTIFICATION_ID

    /**
     * Update the status notification of a change in the account.
     */
    private fun updateAccountNotification() {
        if (!mNotificationsStatusEnabled) return
        Log.d(TAG, "Account registration status changed")
        var contentTitle: String
        var contentText: String? = null
        val title = mAppContext.getString(R.string.tStatusBarNotification)

        var iconLevel = 0
        var priority = NotificationCompat.PRIORITY_DEFAULT
        // Action put on the tap intent. Branches set it to null when the status needs no
        // follow-up, which leaves a plain launch of the main activity.
        var notTapOpens: String? = "INTENT_ACTION_SHOW_ACCOUNTS"

        val primaryAccount = mAccountsC.primaryAccount

        // Counts every account, including those that match none of the three buckets below.
        val nAcc = mAccountsC.accounts.size
        var nLoggedAcc = 0

        var nAccWitPush = 0
        var nAccFailed = 0
        // Filters are tried in order, so each account falls into at most one bucket: active SIP or
        // XMPP counts as logged in, otherwise active push or tunnel-enabled counts as push,
        // otherwise failed push counts as failed. Example: one active SIP account, one push-active
        // SIP account and one disabled account give 1, 1 and 0.
        for (acc in mAccountsC.accounts) {
            if (AccountsFilter.ACTIVE_SIP.pass(acc) || AccountsFilter.ACTIVE_XMPP.pass(acc)) {
                nLoggedAcc++
            } else if (AccountsFilter.SIP_ACTIVE_PUSH.pass(acc) || acc.isStrettoTunnelAccountEnabled) {
                nAccWitPush++
            } else if (AccountsFilter.SIP_FAILED_PUSH.pass(acc)) {
                nAccFailed++
            }
        }

        // True only when no XMPP account is active and at least one XMPP account has
        // RegistrationFailed.
        val isWSSofAllFailed =
            mAccountsC.getAccounts(AccountsFilter.ACTIVE_XMPP).size == 0 &&
                    mAccountsC.getAccounts(AccountsFilter.XMPP).find { account: Account ->
                account.state == ERegistrationState.RegistrationFailed
            } != null


        if (nLoggedAcc == 0) {
            // Push wording is used only when the push feature is on and at least one account is in
            // the push or failed-push bucket.
            if (mSettings.getBool(ESetting.FeaturePush) && (nAccWitPush > 0 || nAccFailed > 0)) {
                priority = NotificationCompat.PRIORITY_HIGH
                if (nAccWitPush == 1) {
                    iconLevel = R.drawable.ic_stat_notify_push

                    if (nAccFailed > 0) {
                        contentTitle = mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed)
                        // The localized string serves as the format pattern. Example: one push
                        // account and two failed accounts fill in 1 and 2.
                        contentText = String.format(contentTitle, nAccWitPush, nAccFailed)
                    } else {
                        contentText = mAppContext.getString(R.string.tSingleLoggedInPush)
                        notTapOpens = null
                    }
                    val connectionType = BriaGraph.networkModule.connectionType
                    if (connectionType == ENetworkType.NONE) {
                        // Appends a no-network note to whichever text was chosen above, and swaps
                        // in the not-registered icon.
                        contentText += " - " + mAppContext.getString(R.string.tNoDataNetworkAvailable)
                        iconLevel = R.drawable.ic_stat_notify_notregistered
                    }
                } else {
                    // Here nAccWitPush is 0 or at least 2. For example, 0 push with 1 failed gives
                    // tSinglePushFailed, 0 push with 3 failed gives tMultiplePushFailed filled
                    // with 3, and 2 push with 1 failed gives the combined message.
                    iconLevel = R.drawable.ic_stat_notify_push
                    if (nAccFailed > 0) {
                        iconLevel = R.drawable.ic_stat_notify_notregistered

                        if (nAccWitPush > 0) {
                            contentTitle = mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed)
                            contentText = String.format(contentTitle, nAccWitPush, nAccFailed)
                        } else if (nAccFailed == 1) contentText = mAppContext.getString(R.string.tSinglePushFailed) else {
                            contentTitle = mAppContext.getString(R.string.tMultiplePushFailed)
                            contentText = String.format(contentTitle, nAccFailed)
                        }
                    } else {
                        contentTitle = mAppContext.getString(R.string.tMultipleLoggedInPush)
                        contentText = String.format(contentTitle, nAccWitPush)
                        notTapOpens = null
                    }
                }
            } else if (primaryAccount != null && primaryAccount.state == ERegistrationState.RegistrationFailed || isWSSofAllFailed) {
                iconLevel = R.drawable.ic_stat_notify_notregistered
                contentText = mAppContext.getString(R.string.tAccountRegistrationFailed)

                // With Wi-Fi-only registration and no Wi-Fi connection, the failure text is
                // replaced by a prompt to check Wi-Fi.
                if (mSettings.getBool(ESetting.FeatureWifiOnlyRegistration)) {
                    val connectionType = BriaGraph.networkModule.connectionType
                    if (connectionType != ENetworkType.WIFI) contentText = mAppContext.getString(R.string.tCheckYourWiFi)
                }
            } else {
                iconLevel = R.drawable.ic_stat_notify_notregistered
                priority = NotificationCompat.PRIORITY_HIGH
                contentText = mAppContext.getString(R.string.tLoggedOut)
            }
        } else if (primaryAccount == null || primaryAccount.state !== ERegistrationState.Unregistered && primaryAccount.state !== ERegistrationState.RegistrationFailed || nLoggedAcc >= nAcc) {
            // Even with a single logged-in account, the multi-count format strings are used once
            // push or failed accounts exist, filled with all the counts.
            if (nLoggedAcc == 1) {
                if (nAccWitPush > 0) {
                    iconLevel = R.drawable.ic_stat_notify_push

                    if (nAccFailed > 0) {
                        contentTitle = mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed)
                        contentText = String.format(contentTitle, nLoggedAcc, nAccWitPush, nAccFailed)
                    } else {
                        contentTitle = mAppContext.getString(R.string.tMultipleLoggedInWithPush)
                        contentText = String.format(contentTitle, nLoggedAcc, nAccWitPush)
                        notTapOpens = null
                    }
                } else if (nAccFailed > 0) {
                    iconLevel = R.drawable.ic_stat_notify_registered

                    contentTitle = mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed)
                    contentText = String.format(contentTitle, nLoggedAcc, nAccFailed)
                } else {
                    iconLevel = R.drawable.ic_stat_notify_registered

                    contentText = mAppContext.getString(R.string.tSingleLoggedIn)
                    notTapOpens = null
                }
            } else if (nLoggedAcc > 1) {
                if (nAccWitPush > 0) {
                    iconLevel = R.drawable.ic_stat_notify_push
                    if (nAccFailed > 0) {
                        contentTitle = mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed)
                        contentText = String
                                .format(contentTitle, nLoggedAcc, nAccWitPush, nAccFailed)
                    } else {
                        contentTitle = mAppContext.getString(R.string.tMultipleLoggedInWithPush)
                        contentText = String.format(contentTitle, nLoggedAcc, nAccWitPush)
                        notTapOpens = null
                    }
                } else {
                    iconLevel = R.drawable.ic_stat_notify_registered
                    if (nAccFailed > 0) {
                        contentTitle = mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed)
                        contentText = String.format(contentTitle, nLoggedAcc, nAccFailed)
                    } else {
                        contentTitle = mAppContext.getString(R.string.tMultipleLoggedIn)

                        contentText = String.format(contentTitle, nLoggedAcc)
                        notTapOpens = null
                    }
                }
            }
            // Every outcome in this branch is posted at high priority.
            priority = NotificationCompat.PRIORITY_HIGH
        } else {
            priority = NotificationCompat.PRIORITY_HIGH
            iconLevel = R.drawable.ic_stat_notify_registered
            contentText = mAppContext.getString(R.string.tPartialLoggedIn)
        }
        val whenWasPosted = System.currentTimeMillis()
        val builder = NotificationCompat.Builder(mAppContext, "connectivity_channel_id")
        val intent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
        intent.action = notTapOpens
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent on each
        // rebuild, so a tap always carries the latest action.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
        builder.setSmallIcon(iconLevel)
        builder.setWhen(whenWasPosted)
        builder.setContentTitle(title)
        builder.setContentText(contentText)
        builder.setPriority(priority)
        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        builder.setOngoing(true)
        builder.setCategory(NotificationCompat.CATEGORY_STATUS)

        var notification: Notification? = null
        Log.d(TAG, "Starting service in foreground.")
        try {
            notification = builder.build()
            // startForeground needs the running service. If none exists, nothing is posted and the
            // active map is left unchanged.
            val controllerService = ControllersService.get()
            if (controllerService == null) {
                Log.e(TAG, "No service.")
                return
            }
            // Calling startForeground again with the same id updates the shown notification in
            // place.
            controllerService.startForeground(notificationId, notification)
            Log.d(TAG, "Started service in foreground.")

            // The notification is recorded in the active map only after startForeground returns
            // without throwing.
            NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.Ongoing, notificationId)

        } catch (e: Exception) {
            // Any exception from build or startForeground goes to CrashInDebug and does not
            // propagate to the observer callback that triggered the update.
            CrashInDebug.with(TAG, e)
        }
    }

    /**
     * CreateTemporaryNotification is used until the system is able to build the actual status.
     * @param service Handle to controller service object.
     */
    fun createTemporaryStatus(service: ControllersService) {
        // Unlike updateAccountNotification, this takes the service as an argument instead of
        // calling ControllersService.get(), and it posts even when the status setting is off.
        val whenWasPosted = System.currentTimeMillis()
        val builder = NotificationCompat.Builder(mAppContext, "connectivity_channel_id")
        val intent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
        // No action is set, so a tap only launches the main activity.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
        builder.setSmallIcon(R.drawable.ic_stat_notify_notregistered)
        builder.setWhen(whenWasPosted)
        builder.setContentTitle(mAppContext.getString(R.string.tStatusBarNotification))
        builder.setContentText(mAppContext.getString(R.string.tStartingApplication))
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setOngoing(true)
        builder.setCategory(NotificationCompat.CATEGORY_STATUS)

        var notification: Notification? = null
        Log.d(TAG, "Starting service in foreground.")
        try {
            notification = builder.build()
            service.startForeground(notificationId, notification)
            Log.d(TAG, "Started service in foreground.")

            NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.Ongoing, notificationId)

        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
        }
    }

    /**
     * Any change to the account set, however small, rebuilds the whole status.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        updateAccountNotification()
    }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        // Updates are skipped while the account is Registering; the first channel change after it
        // leaves that state rebuilds the notification.
        if (account.state != ERegistrationState.Registering) updateAccountNotification()
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // Nothing to do here.
    }
}
