/*
 * Holds the notification level being edited for one chat room. setChatId loads the room from the
 * repository off the main thread and copies its level into activeLevel. actionSave writes
 * activeLevel back to the repository and the chat room API, then fires GO_UP. Each assignment to
 * activeLevel fires UPDATE_SCREEN and remembers the last non-mute level in previousLevel, so
 * setMute(false) can restore it.
 */
package com.lanvino.voip.ui.main.im.chatroom.notifications

import android.os.Bundle

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

class ChatRoomNotificationsSettingsPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum {
        UPDATE_SCREEN, GO_UP
    }

    private var chatRoom: ChatRoom? = null
    /**
     * Level that setMute(false) restores. It is written by the activeLevel setter and by setMute.
     */
    var previousLevel = ChatRoomNotificationLevel.ALL

    private val chatRoomRepo: ChatRepoImpl
        get() = BriaGraph.getCHAT_REPO()
    private val chatRoomApi: ChatRoomApiImpl
        get() = BriaGraph.getChatRoomApi()

    // Remembers the last non-muted level so unmuting can restore it
    var activeLevel = ChatRoomNotificationLevel.ALL
        set(value) {
            // Example: MENTIONS to MUTE stores MENTIONS. A later MUTE to ALL leaves MENTIONS in
            // place, because the old value was MUTE.
            if (field != ChatRoomNotificationLevel.MUTE) {
                previousLevel = field
            }
            field = value
            firePresenterEvent(Events.UPDATE_SCREEN)
        }

    fun setChatId(id: Long) {
        offloadLightWork {
            // If no room is found, chatRoom and activeLevel stay as they were, and no
            // UPDATE_SCREEN is fired.
            val chatRoom = chatRoomRepo.getChatRoom(id)
            if (chatRoom != null) {
                this.chatRoom = chatRoom
                activeLevel = chatRoom.notificationsLevel
            }
        }
    }

    val id: Long
        get() = if (chatRoom != null) chatRoom!!.id else -1L

    fun actionSave() {
        offloadLightWork {
            // Re-reads the room by id instead of using the cached copy. If the lookup returns
            // null, nothing is saved and GO_UP is not fired.
            val chatRoom = chatRoomRepo.getChatRoom(id)
            if (chatRoom != null) {
                chatRoom.notificationsLevel = activeLevel
                chatRoomRepo.updateChatRoom(chatRoom)
                chatRoomApi.updateNotificationInPrivateData(chatRoom)
                firePresenterEvent(Events.GO_UP, chatRoomData)
            }
        }
    }

    val chatRoomData: Bundle
        get() {
            val args = Bundle(1)
            // Falls back to 0 when no room is loaded, while id falls back to -1.
            args.putLong("CHAT_ROOM", if (chatRoom != null) chatRoom!!.id else 0L)
            return args
        }

    fun setMute(mute: Boolean) {
        if (mute) {
            // Muting twice keeps the level saved before the first mute. Unmuting assigns
            // previousLevel through the setter; the old value is MUTE, so previousLevel is
            // unchanged.
            if (activeLevel != ChatRoomNotificationLevel.MUTE) {
                previousLevel = activeLevel
            }
            activeLevel = ChatRoomNotificationLevel.MUTE
        } else {
            activeLevel = previousLevel
        }
    }
}
