package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.rendator.sdk.SipPresenceApi
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the user's own presence. The chosen status and note are saved in the ImPresenceData
 * setting, so they survive a restart, and observers are told of every change. The presence is
 * published through the active SIP and XMPP accounts, and through each account as it registers,
 * so that buddies see it.
 */
class OwnPresenceManager(private val settings: Settings, private val accounts: IAccounts) {

    fun interface IObserver {
        fun onPresenceUpdate(presence: OwnPresence, previousPresence: OwnPresence)
    }

    private val mObservable = SyncObservableDelegate<IObserver>()

    val observable: IObservable<IObserver>
        get() = mObservable

    @Volatile
    private var mPresence: OwnPresence = readSavedPresence(settings) ?: defaultPresence()

    /** The current own presence. */
    val presence: OwnPresence
        get() = mPresence

    private val mAccountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (state == ERegistrationState.Registered) publish(account, mPresence)
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    init {
        accounts.attachStateObserver(mAccountsStateObserver)
    }

    /** Sets, saves and publishes the presence; observers hear of it only when it changed. */
    fun updateAndSavePresence(presence: OwnPresence) {
        val previous = mPresence
        mPresence = presence
        settings.set(ESetting.ImPresenceData, encode(presence))
        Log.d(TAG, "Own presence $previous -> $presence")
        accounts.getAccounts(AccountsFilter.ACTIVE_SIP).forEach { publish(it, presence) }
        accounts.getAccounts(AccountsFilter.ACTIVE_XMPP).forEach { publish(it, presence) }
        if (previous != presence) {
            mObservable.notifyObservers { it.onPresenceUpdate(presence, previous) }
        }
    }

    /** A status (such as Do not disturb) can be set once there is an active SIP or XMPP account. */
    fun canChangeToDnDStatus(): Boolean =
        accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isNotEmpty() ||
                accounts.getAccounts(AccountsFilter.ACTIVE_XMPP).isNotEmpty()

    /** A custom note is published through XMPP, so it needs an active XMPP account. */
    fun canChangeCustomNote(): Boolean = accounts.getAccounts(AccountsFilter.ACTIVE_XMPP).isNotEmpty()

    private fun publish(account: Account, presence: OwnPresence) {
        val (type, activity) = ImpsUtils.getJniPresenceFromUIStatus(presence.status)
        SipPresenceApi.get(account.sdkSipAccount)?.publish(type, activity, presence.realPresenceNote)
        account.sdkXmppObjects?.xmppRoster?.publishPresence(type, activity, presence.realPresenceNote)
    }

    private fun defaultPresence() = OwnPresence(EPresenceStatus.getBrandedOnlineStatus(settings), "")

    companion object {
        private const val TAG = "OwnPresenceManager"
        private const val KEY_STATUS = "status"
        private const val KEY_NOTE = "note"

        internal fun encode(presence: OwnPresence): String =
            JSONObject().put(KEY_STATUS, presence.status.name).put(KEY_NOTE, presence.realPresenceNote).toString()

        /** The presence saved in settings, or null when none was saved or it can't be read. */
        internal fun readSavedPresence(settings: com.lanvino.common.controller.settings.ISettingsReader<ESetting>): OwnPresence? {
            val raw = settings.getStr(ESetting.ImPresenceData)
            if (raw.isNullOrBlank()) return null
            return try {
                val json = JSONObject(raw)
                val status = EPresenceStatus.valueOf(json.getString(KEY_STATUS))
                OwnPresence(status, json.optString(KEY_NOTE, ""))
            } catch (e: JSONException) {
                Log.w(TAG, "Unreadable saved presence: $raw")
                null
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Unknown saved presence status: $raw")
                null
            }
        }
    }
}
