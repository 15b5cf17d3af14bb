/*
 * Serves the /im route. It parses an XML start-chat request and uses its type to pick the SIP or
 * XMPP account filter and chat type. It then builds a buddy key for the requested address and asks
 * the main activity to open that chat. Only a missing body gets an error status; every parsed
 * request returns 200 OK whether or not a chat was opened.
 */
package com.lanvino.common.briaapi.handlers.instantmessages

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.instantmessages.dtos.ImType
import com.lanvino.common.briaapi.handlers.instantmessages.dtos.im.StartChatRequest
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.modules.ModuleClassFinder
import org.simpleframework.xml.core.Persister

class ImHandler(eventHandler: EventHandler, val context: Context, val accounts: IAccounts) : HandlerBase(eventHandler) {


    override val routes = mutableListOf(
        Route("/im") { startChat(it) }
    )

    private fun startChat(request: Request): Response {
        // A null body is rejected with 400 before any parsing.
        request.body ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400), null)

        val body = request.body
        // Persister.read throws if the XML does not match StartChatRequest, and nothing here
        // catches it.
        val imRequest = Persister().read(StartChatRequest::class.java, body.xml)

        val accountsFilter: IAccountsFilter
        val chatType: ChatType
        // Both branches must assign both vals, so this when has to cover every ImType.
        when(imRequest.type){
            ImType.sip -> {
                accountsFilter = AccountsFilter.ENABLED_SIP
                chatType = ChatType.SIP
            }
            ImType.xmpp ->{
                accountsFilter = AccountsFilter.ENABLED_XMPP
                chatType = ChatType.XMPP
            }
        }

        // If there is no enabled account of the chosen kind, nothing is opened.
        accounts.getAccount(accountsFilter)?.let {accounts ->
            val buddyKey = BuddyKeyUtils.getNewBuddyKey(accounts.type, accounts.getUserAtDomain(), imRequest.address)
            // An empty key skips the intent without any error.
            if (!TextUtils.isEmpty(buddyKey)) {
                //send intent to start/open chat
                val intent = Intent(context, ModuleClassFinder.instance.mainActivityClass)
                val buddyIds = ArrayList<String>()
                buddyIds.add(buddyKey)
                intent.action = "com.lanvino.voip.action.START_CHAT"
                // Starting an activity from a context that is not an activity needs this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("CONVERSATION_TYPE", chatType.typeId)
                intent.putExtra("BUDDY_IDS", buddyIds)
                context.startActivity(intent)
            }
        }

        return Response(Header(statusCode = Header.StatusCode.OK_200), null)
    }
}
