/*
 * Finds the local SIP account that can reach a buddy's server. Only the accounts list is read, and
 * the port is stripped from both sides before comparing.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.Optional
import com.lanvino.common.util.rx.AccountRegistrationStateTracker

/**
 * Picks, for a server, the first registered SIP account whose domain is that server (the port
 * ignored, case ignored).
 */
class RxSipBuddyAccounts(
    private val accountRegistrationStateTracker: AccountRegistrationStateTracker,
    private val permissionChecker: PermissionChecker,
    private val accountBalanceModule: AccountBalanceModule?,
    private val accounts: IAccounts,
) : SipBuddyAccounts {

    override fun findRegisteredAccountForServer(server: String?): Optional<Account> {
        // A null or empty server gets Optional.missing without any scan of the accounts.
        if (server.isNullOrEmpty()) return Optional.missing()
        val wanted = stripPort(server)
        // The first match in getAccounts order wins. An account whose domain fits but is not
        // Registered is skipped, and a missing Domain setting is compared as an empty string.
        val account = accounts.getAccounts(AccountsFilter.SIP).firstOrNull {
            it.state == ERegistrationState.Registered &&
                    stripPort(it.getStr(EAccountSetting.Domain) ?: "").equals(wanted, ignoreCase = true)
        }
        return Optional.fromNullable(account)
    }

    /**
     * Drops everything from the first colon and trims whitespace, so "host:5060 " becomes "host".
     */
    private fun stripPort(domain: String): String = domain.substringBefore(':').trim()
}
