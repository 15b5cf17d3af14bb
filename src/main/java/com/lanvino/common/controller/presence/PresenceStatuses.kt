package com.lanvino.common.controller.presence

import android.app.Application
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyAccounts
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.common.util.rx.RxSettings

/**
 * The statuses the user can choose for the own presence, in the order they are offered.
 */
interface PresenceStatuses {
    val list: List<EPresenceStatus?>
    val observable: IObservable<IPresenceStatusesObserver>

    interface IPresenceStatusesObserver {
        fun onPresenceListUpdated()
    }
}

/**
 * Builds the choice from the accounts: the branded online status, away, busy and Do not disturb
 * always; Appear offline only with an active XMPP account, since only XMPP can hide the user while
 * signed in. Observers hear of it whenever the accounts change.
 */
class DynamicPresenceStatuses(
    private val application: Application,
    private val xmppProxyAccounts: XmppProxyAccounts,
    private val rxSettings: RxSettings,
    private val permissionChecker: PermissionChecker,
    private val accounts: IAccounts,
    private val accountRegistrationStateTracker: AccountRegistrationStateTracker,
) : PresenceStatuses {

    private val mObservable = SyncObservableDelegate<PresenceStatuses.IPresenceStatusesObserver>()

    private val mAccountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(aInfo: AccountsChangeInfo) {
            mObservable.notifyObservers { it.onPresenceListUpdated() }
        }
    }

    init {
        accounts.attachChangeObserver(mAccountsChangeObserver)
    }

    override val list: List<EPresenceStatus?>
        get() {
            val result = ArrayList<EPresenceStatus?>()
            result.add(EPresenceStatus.getBrandedOnlineStatus(Settings.get(application)))
            result.add(EPresenceStatus.Away)
            result.add(EPresenceStatus.Busy)
            result.add(EPresenceStatus.DoNotDisturb)
            if (accounts.getAccounts(AccountsFilter.ACTIVE_XMPP).isNotEmpty()) {
                result.add(EPresenceStatus.AppearOffline)
            }
            return result
        }

    override val observable: IObservable<PresenceStatuses.IPresenceStatusesObserver>
        get() = mObservable
}
