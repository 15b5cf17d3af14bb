/*
 * Serves the /status/account route by parsing the XML body into an AccountsRequest and fetching
 * accounts from IAccounts through a filter chosen from the requested type. It then keeps only
 * accounts of the matching EAccountType and wraps each in an AccountXml for a 200 response. A
 * missing body, or no accounts returned by the filter, gives a 400 with no body. The two mapping
 * methods turn one request type into a filter and an account type, and both fall back to SIP.
 */
package com.lanvino.common.briaapi.handlers.accounts

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.accounts.dtos.AccountType
import com.lanvino.common.briaapi.handlers.accounts.dtos.AccountsRequest
import com.lanvino.common.briaapi.handlers.accounts.dtos.AccountsResponse
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import org.simpleframework.xml.core.Persister

class AccountsHandler(eventHandler: EventHandler, val account: IAccounts): HandlerBase(eventHandler) {

    override val routes: MutableList<Route> = mutableListOf(
        Route("/status/account") { statusAccount(it) }
    )

    private fun statusAccount (request: Request): Response{

        if (request.body == null) return Response(Header(statusCode=Header.StatusCode.BAD_REQUEST_400), null)

        // Persister.read can throw when the required accountType element is missing, so bad XML
        // ends in an exception rather than a 400.
        val xmlRequest: AccountsRequest = Persister().read(AccountsRequest::class.java, request.body.xml)

        val accounts: List<Account> = account.getAccounts(switchAccountTypeToAccountFiler(xmlRequest.accountType))

        // This check runs before the type filter below, so it only catches an empty result from
        // getAccounts.
        if (accounts.isEmpty()) return Response(Header(statusCode=Header.StatusCode.BAD_REQUEST_400), null)

        val header = Header(statusCode = Header.StatusCode.OK_200)
        val allAccounts: MutableList<AccountsResponse.AccountXml> = mutableListOf()
        val accountType = xmlRequest.accountType

        // Accounts that passed the lookup filter are checked again against the requested type. If
        // none match, the response is still 200, with no account entries.
        accounts.filter {
            it.type ==  switchAccountTypeToEAccountType(xmlRequest.accountType)
        }.forEach {
            // The type is echoed from the request rather than read from the account, and
            // registered takes its value from isActive.
            allAccounts.add(AccountsResponse.AccountXml(
                accountName = it.data.getStr(EAccountSetting.AccountName),
                accountId=it.id.toString(),
                type = accountType,
                enabled = it.isEnabled,
                registered = it.isActive,
            ))
        }
        val body = AccountsResponse (allAccounts);
        return Response(header, Response.Body(body))
    }

    /**
     * Any AccountType other than sip or xmpp falls back to the SIP filter.
     */
    fun switchAccountTypeToAccountFiler(accountType: AccountType): IAccountsFilter {
        return when (accountType) {
            AccountType.sip -> AccountsFilter.SIP
            AccountType.xmpp -> AccountsFilter.XMPP
            else -> AccountsFilter.SIP
        }
    }

    /**
     * This mirrors the filter mapping above, so the lookup and the later type check agree on SIP
     * as the fallback.
     */
    fun switchAccountTypeToEAccountType(accountType: AccountType): EAccountType {
        return when (accountType) {
            AccountType.sip -> EAccountType.Sip
            AccountType.xmpp -> EAccountType.Xmpp
            else -> EAccountType.Sip
        }
    }

}
