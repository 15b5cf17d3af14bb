/*
 * Binds the new-room form to ChatRoomConfPresenter, which holds the typed name, description and
 * public flag, so they outlive the screen's views. onCreate first copies the presenter's values
 * into the fields and only then adds the listeners, so the fields show what was typed before a
 * restart. A tap on Create checks the service and then asks the presenter to make the room. The
 * presenter's ROOM_CREATED event then publishes a result and closes the screen.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch

import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * The new chat room form, opened from the conversation list: a name, a description and whether
 * the room is public. Create makes the room and closes the screen.
 */
@Layout(R.layout.chat_room_conf_screen)
class ChatRoomConfScreen : AbstractScreen<ChatRoomConfPresenter>() {

    @InjectView(R.id.chat_room_conf_name)
    private lateinit var nameField: EditText

    @InjectView(R.id.chat_room_conf_description)
    private lateinit var descriptionField: EditText

    @InjectView(R.id.chat_room_conf_public)
    private lateinit var publicSwitch: Switch

    @Clickable
    @InjectView(R.id.chat_room_conf_create)
    private lateinit var createButton: Button

    override fun getPresenterClass(): Class<ChatRoomConfPresenter> = ChatRoomConfPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nameField.setText(presenter.name)
        descriptionField.setText(presenter.description)
        publicSwitch.isChecked = presenter.publicRoom
        // Each edit is written straight back to the presenter; the setText calls above run before
        // this listener exists, so they do not echo back into the presenter.
        nameField.afterChange { presenter.name = it }
        descriptionField.afterChange { presenter.description = it }
        publicSwitch.setOnCheckedChangeListener { _, checked -> presenter.publicRoom = checked }
    }

    override fun onStart(previousScreenBundle: Bundle?) {
        super.onStart(previousScreenBundle)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.chat_room_conf_create) {
            when {
                // The service check comes first, so a false from createRoom on the next line is
                // shown as a missing name on the name field.
                !presenter.isServiceReady() -> toastLong(R.string.tChatRoomServiceNotReady)
                !presenter.createRoom() -> nameField.error = getString(R.string.tChatRoomNameRequired)
            }
        }
        super.onClick(view)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == ChatRoomConfPresenter.Events.ROOM_CREATED) {
            // The result is an empty bundle that only tells the opener a room was made. The screen
            // then closes through its dialog when it sits in one, or else by going back in the
            // flow.
            publishResult(Bundle())
            if (isInsideDialog) dismissScreenHolderDialog() else coordinator.flow().goBack()
        }
    }

    override fun getTitle(): String = getString(R.string.tChatRoomNew)
}
