/*
 * Shared helpers for the account tests. accounts() builds an Accounts instance with its
 * collaborators over SipPhoneAndroid. create() makes an account from the generic template of a
 * type on the domain example.com. update() applies setting changes in one transaction. Because
 * registration completes off the test thread, tests create or change accounts and then poll with
 * await until the state they expect appears.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.javashims.JavaSupplier
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator
import com.rendator.sdk.android.SipPhoneAndroid
import org.junit.Assert.fail

/** Accounts built as AccountsProvider builds them, over the SDK stand-in. */
object AccountsKit {
    /**
     * The SMS-API supplier throws when asked, so any path that needs such an account fails with
     * this message.
     */
    fun accounts(context: Context, settings: Settings) = Accounts(context, SipPhoneAndroid(context), settings,
            NetworkModule(context, settings), BrandedStrings(), XmppRosterEventAggregator(), XmppVCardEventAggregator(),
            JavaSupplier { error("no SMS-API account here") })

    /** An account from the generic template of its type, as the account screens make one. */
    fun create(accounts: IAccounts, settings: Settings, type: EAccountType, user: String, password: String,
               vararg values: Pair<EAccountSetting, Any>): Account {
        // The template is named after the user.
        val template = AccountTemplate(user, settings.accountTemplatesProvider.getGenericTemplate(type))
        template.set(EAccountSetting.UserName, user)
        // Every account gets this domain, and the tests' expected addresses and domain filters
        // rely on it.
        template.set(EAccountSetting.Domain, "example.com")
        template.set(EAccountSetting.Password, password)
        // The caller's values are applied after the defaults above, so they can override them, for
        // example with Enabled set to false.
        values.forEach { template.set(it.first, it.second) }
        // If creation yields no account, the !! throws a NullPointerException.
        return accounts.createAccount(template).account!!
    }

    fun update(accounts: IAccounts, account: Account, vararg values: Pair<EAccountSetting, Any>) {
        // All values go onto one transaction, which is applied by a single updateAccount call.
        val transaction = account.data.transaction
        values.forEach { transaction.set(it.first, it.second) }
        accounts.updateAccount(account, transaction)
    }

    /** Registration runs on its own thread and the SDK's: polls until the condition holds. */
    fun await(what: String, condition: () -> Boolean) {
        // The deadline is 20 seconds from the first check.
        val end = System.currentTimeMillis() + 20_000
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once.
        while (!condition()) {
            // fail throws an AssertionError, which ends the wait and the test.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }
}
