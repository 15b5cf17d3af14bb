/*
 * Serves the "/status/phone" route by reporting the primary account's registration state.
 * phoneStatus answers 400 with no body when the request lacks a body or no primary account exists.
 * Otherwise it passes that account through the three mapping methods and wraps their results, with
 * a fixed call value and line count, in a PhoneStatusResponse sent with 200. The mapping methods
 * read only the Account they are given.
 */
package com.lanvino.common.briaapi.handlers.phone

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.phone.dtos.PhoneStatusResponse
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountError
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState

class PhoneStatusHandler(eventHandler: EventHandler, val account: IAccounts) : HandlerBase(eventHandler)  {
    override val routes = mutableListOf(
            Route("/status/phone", ::phoneStatus)
    )

    private fun phoneStatus(request: Request): Response {
        // A request without a body is rejected
        if (request.body == null) {
            return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400), null)
        }

        val maxLines = 6
        val callValue = "allow"

        val header = Header( statusCode = Header.StatusCode.OK_200)
        // A missing primary account also ends in a 400 with no body, the same reply as a missing
        // request body.
        val primaryAccount = account.getPrimaryAccount() ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400), null)

        val phoneState = getPhoneStatus(primaryAccount)
        val accountState = getAccountState(primaryAccount)
        val accountFailureCode = getAccountFailureCode(primaryAccount)

        val response = PhoneStatusResponse(phoneState, callValue, maxLines, accountState, accountFailureCode)
        return Response(header, Response.Body(response))
    }

    /**
     * Get phone status from account
     */
    fun getPhoneStatus(account: Account): String {
        return if(account.state == ERegistrationState.Registered){
            "ready"
        }else {
            "not ready"
        }
    }

    /**
     * Get account status from account
     */
    fun getAccountState(account: Account): String {

        // Branches are tried in order, so "disabled" is returned only when the state is none of
        // the four listed; a disabled account that is Unregistered, for example, reports
        // "failureAtServer". Any other state falls through to "connected".
        return when {
            account.state == ERegistrationState.Registered -> "connected"
            account.state == ERegistrationState.Registering -> "connecting"
            account.state == ERegistrationState.Unregistering -> "failureContactingServer"
            account.state == ERegistrationState.Unregistered -> "failureAtServer"
            !account.isEnabled -> "disabled"
            else -> "connected"
        }
    }

    fun getAccountFailureCode(account: Account): Int {
        // An active account reports 0; otherwise the code of the first entry in allErrors is
        // returned.
        if(account.isActive){
            return 0
        }else{
            val error: IAccountError = account.allErrors[0]
            return error.code
        }
    }
}
