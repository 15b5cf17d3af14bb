/*
 * Shows one room from ChatRoomDetailsPresenter and sends edits back to it. onStart either redraws
 * the room the presenter already holds or asks it to load one, and the ROOM_LOADED event then
 * draws it. SAVED and GO_UP both close the screen, in its dialog or by going back in the flow.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * The details of the chat room whose id comes as CHAT_ROOM: name, description and topic,
 * editable by the room's owner.
 */
@Layout(R.layout.chat_room_details_screen)
class ChatRoomDetailsScreen : AbstractScreen<ChatRoomDetailsPresenter>() {

    @InjectView(R.id.chat_room_details_name)
    private lateinit var nameField: EditText

    @InjectView(R.id.chat_room_details_description)
    private lateinit var descriptionField: EditText

    @InjectView(R.id.chat_room_details_topic)
    private lateinit var topicField: EditText

    @Clickable
    @InjectView(R.id.chat_room_details_save)
    private lateinit var saveButton: Button

    override fun getPresenterClass(): Class<ChatRoomDetailsPresenter> = ChatRoomDetailsPresenter::class.java

    override fun onStart(previousScreenBundle: Bundle?) {
        super.onStart(previousScreenBundle)
        presenter.subscribe(this)
        // A missing bundle and a bundle without the key both give -1.
        val id = previousScreenBundle?.getLong(KEY_CHAT_ROOM, -1L) ?: -1L
        // Example: a restart with no bundle and a held room just redraws that room. A new id, or
        // no held room, loads again, even for -1, and that ends in GO_UP if the repository finds
        // nothing.
        if (id == -1L && presenter.chatRoom != null) showRoom() else presenter.loadRoom(id)
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    private fun showRoom() {
        val room = presenter.chatRoom ?: return
        nameField.setText(room.name)
        descriptionField.setText(room.description)
        topicField.setText(room.topic)
        // Only the owner may edit: for anyone else the fields are disabled and the save button
        // takes no space.
        val editable = presenter.isEditable()
        listOf(nameField, descriptionField, topicField).forEach { it.isEnabled = editable }
        saveButton.visibility = if (editable) View.VISIBLE else View.GONE
        // The title is the room's name, so it is refreshed once the room is known.
        updateTitle()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.chat_room_details_save) {
            presenter.save(nameField.text.toString(), descriptionField.text.toString(), topicField.text.toString())
        }
        super.onClick(view)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as ChatRoomDetailsPresenter.Events) {
            ChatRoomDetailsPresenter.Events.ROOM_LOADED -> showRoom()
            ChatRoomDetailsPresenter.Events.SAVE_FAILED -> toastShort(R.string.tSomethingWrongTryAgain)
            ChatRoomDetailsPresenter.Events.SAVED, ChatRoomDetailsPresenter.Events.GO_UP ->
                if (isInsideDialog) dismissScreenHolderDialog() else coordinator.flow().goBack()
        }
    }

    /**
     * An empty or missing name falls back to the generic details title.
     */
    override fun getTitle(): String = presenter.chatRoom?.name?.takeIf { it.isNotEmpty() } ?: getString(R.string.tChatRoomDetails)

    companion object {
        const val KEY_CHAT_ROOM = "CHAT_ROOM"
    }
}
