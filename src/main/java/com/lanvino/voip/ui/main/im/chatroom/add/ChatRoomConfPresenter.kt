package com.lanvino.voip.ui.main.im.chatroom.add

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * Creates a new chat room on the first registered XMPP account whose server offers the chat room
 * service.
 */
class ChatRoomConfPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum { ROOM_CREATED }

    var name = ""
    var description = ""
    var publicRoom = false

    private val chatRoomApi get() = BriaGraph.getChatRoomApi()

    /** The account a new room is made on, or null when no account can make one. */
    private fun roomAccountId(): String? = BriaGraph.accounts.getAccounts(AccountsFilter.XMPP)
            .firstOrNull { it.state == ERegistrationState.Registered && chatRoomApi.isServiceAvailable(it.userAtDomain) }
            ?.userAtDomain

    /** False when the name is blank or no account offers the service; the room is not made then. */
    fun createRoom(): Boolean {
        val accountId = roomAccountId() ?: return false
        if (name.isBlank()) return false
        chatRoomApi.createRoom(ChatRoom(name = name.trim(), description = description.trim(),
                accountId = accountId, publicRoom = publicRoom, creationTime = System.currentTimeMillis()))
        firePresenterEvent(Events.ROOM_CREATED)
        return true
    }

    fun isServiceReady(): Boolean = roomAccountId() != null
}
