/*
 * Keeps one row per non-temporary account for the account list, with its name, address, failure
 * text, primary flag, enabled switch and icons. Rows are rebuilt all at once by refresh. That runs
 * on subscribe and is posted again after every account change or registration state change, until
 * unsubscribe detaches the observers. The adapter reads the rows through dataProvider. Both it and
 * refresh lock mItems, so a reader sees either the old rows or the new ones.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import androidx.annotation.MainThread

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.AccountListItemData
import com.lanvino.voip.ui.main.accounts.AccountIcons

/**
 * The user's accounts, one row each with its registration state, and a switch that enables or
 * disables the account. The rows are rebuilt on every account change while subscribed.
 */
class AccountListPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        LIST_CHANGED
    }

    private val accounts: IAccounts get() = BriaGraph.accounts
    /**
     * Created on first use by refresh and kept for later refreshes.
     */
    private val accountIcons by lazy { AccountIcons(context) }

    private val mItems = ArrayList<AccountListItemData>()

    val dataProvider = object : ISimpleDataProvider<AccountListItemData> {
        // Every provider call takes the same lock as the swap in refresh.
        override fun getItemsCount(): Int = synchronized(mItems) { mItems.size }

        override fun getItemAt(position: Int): AccountListItemData = synchronized(mItems) { mItems[position] }

        // Empties the rows until the next refresh fills them again.
        override fun clean() = synchronized(mItems) { mItems.clear() }
    }

    private val mStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            // Each callback posts a full rebuild rather than changing one row, so three state
            // changes post three refreshes.
            post { refresh() }
        }

        override fun onChannelStateChanged(account: Account, id: AbstractRegistrationManager.RegistrationChannelId,
                                           state: IRegistrationChannelState) {
            post { refresh() }
        }
    }

    private val mChangeObserver = IAccountsChangeObserver { _: AccountsChangeInfo? -> post { refresh() } }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        // Builds the rows before attaching the observers, so the list is filled even if no change
        // ever arrives.
        refresh()
        accounts.attachStateObserver(mStateObserver)
        accounts.attachChangeObserver(mChangeObserver)
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        accounts.detachChangeObserver(mChangeObserver)
        accounts.detachStateObserver(mStateObserver)
    }

    /** The row's account id, for the details screen. */
    fun getAccountId(position: Int): Int = dataProvider.getItemAt(position).id

    fun setAccountEnabled(accountId: Int, enabled: Boolean) {
        // An id with no account is ignored.
        val account = accounts.getAccount(accountId) ?: return
        if (enabled) {
            // Enabling goes through enableAccount; disabling instead writes Enabled=false in a
            // transaction applied by updateAccount.
            accounts.enableAccount(account)
        } else {
            val transaction = account.data.transaction
            transaction.set(EAccountSetting.Enabled, false)
            accounts.updateAccount(account, transaction)
        }
    }

    private fun refresh() {
        val primary = accounts.primaryAccount
        // Temporary accounts get no row.
        val items = accounts.accounts.filter { !it.isTemporary }.map { account ->
            val error = account.error?.description
            // The error text is shown only for RegistrationFailed; an account that has an error
            // but is in any other state gets null. A null nickname becomes "".
            AccountListItemData(account.id, account.nickname ?: "", account.userAtDomain,
                if (account.state == ERegistrationState.RegistrationFailed) error else null,
                account == primary, true, account.isEnabled,
                accountIcons.getAccountIcon(account), accountIcons.getPushIcon(account, false), 0)
        }
        // Rows are built outside the lock and swapped in under it, so the lock is held only for
        // the clear and add.
        synchronized(mItems) {
            mItems.clear()
            mItems.addAll(items)
        }
        // Fired after the swap, so a screen that redraws on this event reads the new rows.
        firePresenterEvent(Events.LIST_CHANGED)
    }
}
