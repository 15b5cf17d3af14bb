/*
 * Validates and saves a new XMPP buddy entered by the user, then waits for the roster to confirm
 * it before reporting the outcome to the view. parseBundle sets the target account and the
 * prefilled address from the bundle. saveButtonClicked validates the username, picks an account
 * and calls addXmppBuddy. When that returns OK, it races a three-second timer, roster error events
 * and buddy events, and the first to emit decides the outcome, sent as presenter events between
 * SaveStart and SaveEnd. The pending wait lives in one disposable that a new save or onUnsubscribe
 * disposes.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.XmppBuddyObservables
import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class AddXmppBuddyPresenter : AbstractPresenter() {

    /**
     * Events the view receives; UpdateImAddress carries the address to prefill, which may be null
     * or have its domain stripped.
     */
    sealed class Events : IPresenterEventTypeEnum {
        class UpdateImAddress(val imAddress: String?) : Events() {}
        class ShowMessage(val message: String) : Events() {}
        class BuddySaved(val buddy: XmppBuddy) : Events() {}
        object SaveStart : Events()
        object SaveEnd : Events()
    }

    companion object {
        const val KEY_REMOTE_ADDRESS = "KEY_REMOTE_ADDRESS"
        const val KEY_ACCOUNT_IDENTIFIER = "KEY_ACCOUNT_IDENTIFIER"

        private const val TAG = "AddXmppBuddyPresenter"
    }

    /**
     * Stays null when the bundle has no account key; otherwise holds whatever getAccount returned
     * for that identifier.
     */
    private var mAccount: Account? = null
    /**
     * The pending roster wait from the latest save; null until the first successful addXmppBuddy
     * call.
     */
    private var mWaitForBuddyDisposable: Disposable? = null

    fun parseBundle(bundle: Bundle) {
        // Reset first so a bundle without an account key does not keep the account from an earlier
        // parse.
        mAccount = null

        if (bundle.containsKey(KEY_ACCOUNT_IDENTIFIER)) {
            val accountString = bundle.getString(KEY_ACCOUNT_IDENTIFIER)
            mAccount = accounts.getAccount(accountString)
        }
        if (bundle.containsKey(KEY_REMOTE_ADDRESS)) {
            var address = bundle.getString(KEY_REMOTE_ADDRESS)

            if (mAccount != null) {
                val addressDomain = ImpsUtils.getDomainFromAddress(address)
                if (TextUtils.equals(addressDomain, mAccount!!.getStr(EAccountSetting.Domain))) {
                    address = ImpsUtils.removeDomainFromAddress(address)
                }
            }
            // Fired whenever the key is present, even if the stored value is null.
            firePresenterEvent(Events.UpdateImAddress(address))
        }
    }

    fun saveButtonClicked(username: String, displayName: String?) {
        if (username.isEmpty()) {
            val errorMessage = getString(R.string.tAddXMPPBuddyFailureEmpty)
            firePresenterEvent(Events.ShowMessage(errorMessage))

            Log.w(TAG, "Username can't be empty")
            return
        }

        if (!isUserNameValid(username)) {
            val errorMessage = getString(R.string.tEnteredUserNameIsNotCorrect1)
            firePresenterEvent(Events.ShowMessage(errorMessage))

            Log.w(TAG, "Username is not valid")
            return
        }

        // Starts as the bundle account; a registered account whose domain matches the typed
        // address replaces it.
        var accountNickname = mAccount
        // If the username contains a domain, use an enabled and registered XMPP
        // account with that domain.
        if (username.contains("@")) {
            val parts: Array<String> = username.split("@".toRegex()).toTypedArray()
            // Only a single "@" qualifies: "a@b" splits into two parts, while "a@b@c" gives three
            // and keeps the bundle account.
            if (parts.size == 2) {
                val domain = parts[1]
                for (account in accounts.getAccounts(AccountsFilter.XMPP)) {
                    // The first enabled and registered account in iteration order with an equal
                    // domain wins.
                    if (account.isEnabled && account.state === ERegistrationState.Registered) {
                        if (account.getStr(EAccountSetting.Domain) == domain) {
                            accountNickname = account
                            break
                        }
                    }
                }
            }
        }

        // Reached when the bundle gave no account and no registered XMPP account matched the typed
        // domain.
        if (accountNickname == null) {
            val errorMessage = getString(R.string.tAddXMPPBuddyFailure)
            firePresenterEvent(Events.ShowMessage(errorMessage))

            Log.w(TAG, "No account to add the buddy to")
            return
        }

        Log.d(TAG, String.format("addNewXmppBuddy: accountNickname = %s, username = %s, displayName = %s", accountNickname, username, displayName))
        val xmppBuddies: XmppBuddies = BriaGraph.xmppBuddies
        // The display name must be non-null here, or this throws. The account is non-null here and
        // comes from the bundle or from the domain match above.
        val result = xmppBuddies.addXmppBuddy(accountNickname!!, username, displayName!!)

        // Any non-OK result ends the save here with a mapped message, and no roster wait is
        // started.
        if (result !== AddNewXmppBuddyResult.OK) {
            val errorMessage = mapResultToString(result, username)
            firePresenterEvent(Events.ShowMessage(errorMessage))

            Log.w(TAG, "Unable to add a buddy: $result")
            return
        }

        firePresenterEvent(Events.SaveStart)
        // Disposing the previous wait keeps an older subscription from later firing a second
        // SaveEnd or a stale result.
        dispose(mWaitForBuddyDisposable)
        // firstOrError takes the first item from the merged streams and drops the rest. The
        // timeout therefore only shows if no roster error and no matching buddy arrived within 3
        // seconds. Any roster error event ends the wait, whichever buddy it concerns.
        mWaitForBuddyDisposable = Observable.merge<AddBuddyResult>(
                Observable.timer(3, TimeUnit.SECONDS, Schedulers.computation()).map { _ -> AddBuddyFail.Timeout },
                xmppRosterEventAggregator.xmppRosterErrorEventObservable
                        .map { (_, message) ->
                            if (TextUtils.isEmpty(message)) {
                                // An empty or null error message becomes UnknownError instead of
                                // an Error with blank text.
                                return@map AddBuddyFail.UnknownError
                            }
                            AddBuddyFail.Error(message)
                        },
                XmppBuddyObservables.observable.filter {
                    val imAddress = it.imAddress
                    // Matches an exact address or any address starting with the typed text, so
                    // "alice" matches "alice@host".
                    TextUtils.equals(imAddress, username) || imAddress?.startsWith(username) ?: false
                }.map { AddBuddySuccess(buddy = it) }).firstOrError().subscribe(
                { saveEvent: AddBuddyResult ->
                    firePresenterEvent(Events.SaveEnd)
                    // SaveEnd goes out before the outcome event, so the view closes its progress
                    // state first.
                    when (saveEvent) {
                        is AddBuddyFail -> {
                            when (saveEvent) {
                                is AddBuddyFail.Timeout -> {
                                    firePresenterEvent(Events.ShowMessage(getString(R.string.tOperationHasTimedOut)))
                                }
                                is AddBuddyFail.Error -> {
                                    firePresenterEvent(Events.ShowMessage(String.format(getString(R.string.tAnErrorHasOccurred1), saveEvent.message)))
                                }
                                is AddBuddyFail.UnknownError -> {
                                    firePresenterEvent(Events.ShowMessage(getString(R.string.tXMPPCouldNotAddBuddyPleaseTryAgain)))
                                }
                            }
                        }
                        is AddBuddySuccess -> {
                            firePresenterEvent(Events.BuddySaved(saveEvent.buddy))
                        }
                        else -> CrashInDebug.with(TAG, "Unknown result: $saveEvent")
                    }
                }, { Log.w(TAG, "Waiting for the buddy failed: $it") })
    }

    /**
     * Turns a failed add result into user text; nickname is the typed username and is only shown
     * for BuddyAlreadyExists.
     */
    private fun mapResultToString(result: AddNewXmppBuddyResult, nickname: String): String {
        return when (result) {
            AddNewXmppBuddyResult.OK -> "OK"
            AddNewXmppBuddyResult.OtherError -> getString(R.string.tAddXMPPBuddyFailure)
            AddNewXmppBuddyResult.BuddyAlreadyExists -> String.format(getString(R.string.tIsAlreadyABuddy), nickname)
            else -> String.format(getString(R.string.tErrorCode1), result)
        }
    }

    /**
     * Read from BriaGraph on every access instead of being cached.
     */
    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val xmppRosterEventAggregator: XmppRosterEventAggregator
        private get() = BriaGraph.xmppRosterEventAggregator

    /**
     * Rejects any space, an empty address once the domain is removed, and any of ; / ? : @ & = + $
     * | in what remains, so "bob:1" fails while "bob.smith" passes.
     */
    private fun isUserNameValid(username: String): Boolean {
        // Do not allow space in username
        if (username.contains(" ")) {
            return false
        }

        // Remove domain
        val onlyAddressStr = ImpsUtils.removeDomainFromAddress(username)
        if (onlyAddressStr.isEmpty()) {
            return false
        }

        // Check if only address contains special characters
        return !Regex(".*[;/?:@&=+$|].*").matches(onlyAddressStr)
    }

    /**
     * Disposing here stops a pending wait from firing events after the view unsubscribes.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()

        dispose(mWaitForBuddyDisposable)
    }
}
