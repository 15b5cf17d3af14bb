/*
 * Tracks, per user agent string, whether access is pending, allowed or declined. requestPermission
 * marks an agent pending and shows a notification. The notification layer answers through
 * AccessListener, which moves the agent from pending to allowed or declined. Answers for agents
 * that are not pending are reported through CrashInDebug and ignored. The query methods compare
 * agent strings for exact equality.
 */
package com.lanvino.common.briaapi

import com.lanvino.common.notification.NotificationBriaApi
import com.lanvino.common.util.CrashInDebug

class AccessController(private val notifications: NotificationBriaApi) : AccessListener {
    private val TAG = "SecurityController"

    init {
        notifications.attachListener(this)
    }

    private val allowed = mutableListOf<String>()
    private val declined = mutableListOf<String>()
    private val pending = mutableListOf<String>()

    fun isAllowed(userAgent: String) = allowed.any { it == userAgent }

    fun isDeclined(userAgent: String) = declined.any { it == userAgent }

    fun isPending(userAgent: String) = pending.any { it == userAgent }

    fun anyAllowedConnections() = allowed.isNotEmpty()

    /**
     * There is no check for an existing entry, so repeated requests add duplicates, and each
     * onAllowed or onDeclined call removes only one of them.
     */
    fun requestPermission(userAgent: String) {
        pending.add(userAgent)
        notifications.showNotification(userAgent)
    }

    override fun onAllowed(userAgent: String) {
        if(!pending.contains(userAgent)){
            CrashInDebug.with(TAG, "Access allowed but agent is not in pending list")
            return
        }

        pending.remove(userAgent)
        allowed.add(userAgent)
    }

    override fun onDeclined(userAgent: String) {
        if(!pending.contains(userAgent)){
            CrashInDebug.with(TAG, "Access allowed but agent is not in pending list")
            return
        }

        pending.remove(userAgent)
        declined.add(userAgent)
    }

}
