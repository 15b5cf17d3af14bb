/*
 * Holds one current BIAnalytics behind a volatile static. That instance starts with no settings,
 * so every report is dropped, and initializeBIEvent swaps in one that reads the given settings.
 * Each report checks the sharing setting at send time, so turning it off stops events at once.
 */
package com.lanvino.common.analytics

import android.content.Context
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.repository.CallLogRepo
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.Log
import com.rendator.sdk.android.SipPhoneAndroid

/**
 * Business-intelligence events: usage counts sent through [Analytics], only while the user agreed
 * to share anonymous usage data (ESetting.ShareAnonymousUsageData). Nothing is sent before
 * [initializeBIEvent].
 */
class BIAnalytics private constructor(private val settings: Settings?) {

    /**
     * Each numeric report goes through report, which drops it unless tracking is on.
     */
    fun reportAppState(state: Int) = report("bi_app_state", "state", state)

    fun reportWearableCount(count: Int) = report("bi_wearables", "count", count)

    /**
     * Sent and received file transfers share one event and differ only in direction, 0 for sent
     * and 1 for received.
     */
    fun reportFireTransferSent() = report("bi_file_transfer", "direction", 0)

    fun reportFireTransferReceived() = report("bi_file_transfer", "direction", 1)

    fun reportProvisioningState(state: Int) = report("bi_provisioning", "state", state)

    /**
     * video is 1 when the call had video active, otherwise 0.
     */
    fun reportCallEnd(data: CallData) = report("bi_call_end", "video", if (data.wasVideoActive) 1 else 0)

    fun reportUIClick(name: String) {
        // Sends a text value rather than a number, with surrounding spaces trimmed.
        if (isTracking()) Analytics.send("bi_ui_click", "name", name.trim())
    }

    private fun report(event: String, key: String, value: Int) {
        if (isTracking()) Analytics.send(event, key, value)
    }

    /**
     * False while settings is null and whenever the setting is unset or off.
     */
    private fun isTracking() = settings?.getBool(ESetting.ShareAnonymousUsageData) == true

    companion object {
        private const val TAG = "BIAnalytics"

        @Volatile
        private var instance = BIAnalytics(null)

        /**
         * Callers should fetch it per use; a reference taken before initializeBIEvent keeps the
         * instance without settings.
         */
        @JvmStatic
        fun get(): BIAnalytics = instance

        /**
         * Called once the components it reports on exist; only the settings are read so far.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun initializeBIEvent(
            context: Context, sipPhoneAndroid: SipPhoneAndroid, settings: Settings, accounts: IAccounts,
            imData: ImData, chatRepo: ChatRepoImpl, callLogApi: CallLogRepo, buddies: Buddies,
            contactsApi: ContactsApiImpl, xmppBuddies: XmppBuddies, favoritesApi: FavoritesApi,
            ownPresenceManager: OwnPresenceManager
        ) {
            Log.d(TAG, "initializeBIEvent")
            // Calling it again replaces the instance again with the newer settings.
            instance = BIAnalytics(settings)
        }
    }
}
