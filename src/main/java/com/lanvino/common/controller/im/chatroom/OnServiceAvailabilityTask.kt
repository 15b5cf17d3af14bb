/*
 * Reacts to the chat service becoming available. For a non-empty service whose SDK account
 * resolves to a known account, it requests the room list and records the service under the
 * account's user@domain. It then applies any pending joined-room data and starts each waiting
 * collab chat before emptying that list.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class OnServiceAvailabilityTask(
    private val handler: ChatRoomApiImplHandler,
    private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        Log.d("ChatRoomApi", "onServiceAvailability() - ${evt.available} ${evt.service}")

        if (evt.available && !TextUtils.isEmpty(evt.service) && chat.api?.account != null) {
            val account = chat.api.account
            // With no matching account nothing is done, and the waiting collab list stays as it
            // is.
            BriaGraph.accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(account))?.let {
                chat.api.getRoomList()
                handler.chatRoomApi.serviceForAccount[chat.api.account.userAtDomain] = evt.service
                (handler.chatRoomApi.pendingRoomSyncing[chat.api.account] as? List<JoinedRoomData>)?.apply {
                    if (isNotEmpty()) {
                        handler.chatRoomApi.applyServerData(this, account)
                    }
                }
                // Start the collab chats that were waiting for the service
                handler.chatRoomApi.cache.waitingCollabList.apply {
                    forEach { (jid, ucDomain, ucConversationId, collabAccount) ->
                        handler.chatRoomApi.initCollabChat(
                            jid,
                            ucDomain,
                            ucConversationId,
                            collabAccount
                        ).doOnError { error -> Log.d("ChatRoomApi", "initCollabChat failed: ${error.message}") }
                            .subscribe({ }, { })
                    }
                    // Cleared after the loop, so each entry is started once whatever its outcome.
                    clear()
                }
            }

        }
    }
}
