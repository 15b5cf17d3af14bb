/*
 * Holds one loaded room for ChatRoomDetailsScreen and reports to it only through events. loadRoom
 * reads the room from the chat repository through offloadLightWork and answers ROOM_LOADED, or
 * GO_UP when none is found. save trims the three fields, writes them into the held room and sends
 * that room through the chat room API. It answers SAVED or SAVE_FAILED on the main thread.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * A chat room's name, description and topic. The room's owner may change them; saving updates
 * the stored room and the server's configuration and subject.
 */
class ChatRoomDetailsPresenter : AbstractPresenter() {
    companion object {
        private const val TAG = "ChatRoomDetailsPresenter"
    }

    enum class Events : IPresenterEventTypeEnum { ROOM_LOADED, SAVED, SAVE_FAILED, GO_UP }

    var chatRoom: ChatRoom? = null
        private set
    private val disposables = CompositeDisposable()

    fun loadRoom(chatRoomId: Long) {
        offloadLightWork {
            chatRoom = BriaGraph.getCHAT_REPO().getChatRoom(chatRoomId)
            firePresenterEvent(if (chatRoom == null) Events.GO_UP else Events.ROOM_LOADED)
        }
    }

    /**
     * False while no room is held, so nothing is editable before loading.
     */
    fun isEditable(): Boolean = chatRoom?.isUserOwner ?: false

    fun save(name: String, description: String, topic: String) {
        // Without a loaded room there is nothing to save and no event fires.
        val room = chatRoom ?: return
        // The fields are written into the held room before the server answers, and they stay
        // written if the update fails.
        room.name = name.trim()
        room.description = description.trim()
        room.topic = topic.trim()
        BriaGraph.getChatRoomApi().updateRoomDetails(room)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ firePresenterEvent(Events.SAVED) }, {
                    CrashInDebug.with(TAG, it)
                    firePresenterEvent(Events.SAVE_FAILED)
                })
                .addTo(disposables)
    }

    override fun onDestroy() {
        // Disposes any pending update, so its callbacks fire no events after the presenter is
        // destroyed.
        disposables.clear()
        super.onDestroy()
    }
}
