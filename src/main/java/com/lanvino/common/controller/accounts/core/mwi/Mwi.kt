/*
 * Works out voicemail waiting indicators for SIP accounts: a count per account, a total across
 * enabled SIP accounts, and a stream that keeps that total current. The stream merges account add,
 * remove and relevant setting-change events and debounces them. Each time, it recomputes the total
 * from the accounts list rather than from the event contents.
 */
package com.lanvino.common.controller.accounts.core.mwi

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.CrashInDebug
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class Mwi(private val accounts: IAccounts, private val accountsRx: AccountsRx) {

    companion object {
        private const val TAG = "Mwi"
    }

    /**
     * When totals combine, Exactly beats Some and Some beats None; Some means a message waits but
     * its count is unknown.
     */
    sealed class MessageCount {
        object None : MessageCount()
        // We know exact amount of messages
        data class Exactly(val value: Int) : MessageCount()
        // ANY new message available
        object Some : MessageCount()
    }

    /**
     * Expects an enabled SIP account; any other account trips CrashInDebug and gives None. Without
     * a VMNumber setting, the result is None even when counts are set.
     */
    fun getCountOfNewMessagesFor(account: Account): MessageCount {
        val type = account.type
        if (EAccountType.Sip != type) {
            CrashInDebug.with(TAG, "Unexpected type:${account.identifier}")
            return MessageCount.None
        }

        if (!account.isEnabled) {
            CrashInDebug.with(TAG, "Unexpected disabled account: ${account.identifier}")
            return MessageCount.None
        }

        if (TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) return MessageCount.None
        // Example: NewVMCount 3 gives Exactly(3), while 0 falls through to the MwiWaitingMsg flag,
        // which is compared ignoring case.
        if (account.getInt(EAccountSetting.NewVMCount) > 0) return MessageCount.Exactly(account.getInt(EAccountSetting.NewVMCount))
        if (account.getStr(EAccountSetting.MwiWaitingMsg).equals("yes", true)) return MessageCount.Some
        return MessageCount.None
    }

    fun getTotalCountOfNewMessages(): MessageCount {
        val perAccount = accounts.accounts
                .filter { it.isEnabled }
                .filter { it.type == EAccountType.Sip }
                .map { getCountOfNewMessagesFor(it) }

        // If any account reports Exactly, those values are summed and Some accounts are ignored:
        // Exactly(2), Some, Exactly(1) gives Exactly(3).
        perAccount
                .filterIsInstance<MessageCount.Exactly>()
                .takeIf { it.isNotEmpty() }
                ?.let {
                    return MessageCount.Exactly(it.map { it.value }.sum())
                }

        if (perAccount.any { it is MessageCount.Some }) {
            return MessageCount.Some
        }

        return MessageCount.None
    }

    /**
     * startWith emits a total right away. The debounce on the computation scheduler folds bursts
     * within 100 ms into one recompute. distinctUntilChanged drops repeated totals, relying on
     * data class and object equality.
     */
    fun getTotalCountOfNewMessagesObservableWithInitialValue(): Observable<MessageCount> {
        // Events map to 0 as plain triggers; only setting changes that can alter the count pass
        // the filter.
        return Observable.merge(
                        accountsRx.addedAccountsObservable.filter { it.type == EAccountType.Sip }.map { 0 },
                        accountsRx.removedAccountsObservable.filter { it.type == EAccountType.Sip }.map { 0 },
                        accountsRx.updatedAccountsObservable.filter { it.account.type == EAccountType.Sip }.filter {
                            setOf(
                                    EAccountSetting.Enabled,
                                    EAccountSetting.NewVMCount,
                                    EAccountSetting.SavedVMCount,
                                    EAccountSetting.MwiWaitingMsg,
                                    EAccountSetting.VMNumber
                            ).contains(it.accountSetting)
                        }.map { 0 }
                )
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .startWith(0)
                .map { getTotalCountOfNewMessages() }
                .distinctUntilChanged()
    }
}
