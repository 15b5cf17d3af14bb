/*
 * Serves voicemail status and voicemail dialling through the routes that HandlerBase dispatches,
 * and posts a status-change event when voicemail-related settings of SIP accounts change.
 * statusVoiceMail builds its reply from account settings. checkVoiceMail parses an XML body and
 * passes the chosen account to the phone controller. The handler registers itself as an accounts
 * observer while it is being constructed.
 */
package com.lanvino.common.briaapi.handlers.voicemail

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.voicemail.dtos.CheckVoiceMailRequest
import com.lanvino.common.briaapi.handlers.voicemail.dtos.VoiceMail
import com.lanvino.common.briaapi.handlers.voicemail.dtos.VoiceMailResponse
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import org.simpleframework.xml.core.Persister

class VoiceMailHandler(eventHandler: EventHandler, val accounts: IAccounts, val phoneController: PhoneController) : HandlerBase(eventHandler), IAccountsChangeObserver {
    init {
        // Because registration happens in init, onAccountsChanged can be called as soon as the
        // handler exists.
        accounts.attachChangeObserver(this)
    }

    /**
     * This is a getter, so each read builds a new list that maps the two paths to the private
     * methods below.
     */
    override val routes: List<Route>
        get() = listOf(
            Route("/status/voiceMail") { statusVoiceMail(it) },
            Route("/checkVoiceMail") { checkVoiceMail(it) }
        )

    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        if (changes?.hasUpdatedAccounts() == true) {
            // One event is posted for each updated SIP account whose new, saved or MWI-waiting
            // count changed. If two such accounts change in one notification, two identical events
            // are posted.
            changes.updatedAccounts.filter { it.type == EAccountType.Sip }.forEach { account ->
                if (changes.getChangedSettings(account).contains(EAccountSetting.NewVMCount) ||
                    changes.getChangedSettings(account).contains(EAccountSetting.SavedVMCount) ||
                    changes.getChangedSettings(account).contains(EAccountSetting.MwiWaitingMsg)) {
                    // The event names only voiceMail and carries no counts; the counts are served
                    // by /status/voiceMail.
                    eventHandler.onNewEvent(ApiEvent(Header(Header.Method.POST, "/statusChange"), ApiEvent.Body(Event("voiceMail"))))
                }
            }
        }
    }

    private fun statusVoiceMail(request: Request): Response {
        // SIP accounts with a blank VMNumber are dropped, so only accounts that have a voicemail
        // number are reported.
        val filtered = accounts.getAccounts(AccountsFilter.SIP).filter { it.getStr(EAccountSetting.VMNumber).isNotBlank() }
        val voiceMails = if (filtered.isNotEmpty()) {
            filtered.indices.map {
                // The count is NewVMCount only when MwiSubscription is on. An account with MWI off
                // and 3 new messages reports -1.
                VoiceMail(filtered[it].id, filtered[it].nickname, if (filtered[it].getBool(EAccountSetting.MwiSubscription)) {
                    filtered[it].getInt(EAccountSetting.NewVMCount)
                } else {
                    -1
                })
            }
        } else {
            // no account has a voice mail number: reply with a single placeholder entry
            listOf(VoiceMail(0, "", 0))
        }
        // The request's transaction id is echoed back so the caller can match the reply to its
        // request.
        return Response(Header(statusCode = Header.StatusCode.OK_200, transactionId = request.header.transactionId), Response.Body(VoiceMailResponse(voiceMails)))
    }

    private fun checkVoiceMail(request: Request): Response {
        // A missing body yields 400. A parse failure from Persister is not caught here and
        // propagates to the caller.
        request.body?.let { body ->
            val checkVoiceMailRequest = Persister().read(CheckVoiceMailRequest::class.java, body.xml)
            // An unknown accountId skips the call, but the reply is still 200.
            accounts.getAccount(checkVoiceMailRequest.accountId)?.let { account ->
                phoneController.callVoiceMail(account, checkVoiceMailRequest.suppressMainWindow)
            }
        } ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400), null)
        return Response(Header(statusCode = Header.StatusCode.OK_200), null)
    }

}
