/*
 * Screen for viewing and changing a chat room's notification level. onStart subscribes to the
 * presenter and passes it the room id from the incoming bundle. A popup menu picks All or
 * Mentions, a switch toggles mute, and the Save menu item persists the choice. UPDATE_SCREEN
 * events redraw the views from presenter.activeLevel, and GO_UP navigates back with the room id.
 * The subscription lasts from onStart until onStop.
 */
package com.lanvino.voip.ui.main.im.chatroom.notifications

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView

import androidx.annotation.MainThread

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.chat_room_notification_settings)
@Menu(R.menu.edit_menu)
class ChatRoomNotificationsSettingsScreen<Presenter : ChatRoomNotificationsSettingsPresenter> : AbstractScreen<Presenter>() {
    @InjectView(R.id.chat_room_notification_setting_level_value)
    private lateinit var levelValue: TextView

    @InjectView(R.id.chat_room_notification_setting_level_label)
    private lateinit var levelLabel: TextView

    @Clickable
    @InjectView(R.id.chat_room_notification_setting_level_container)
    private lateinit var levelContainer: FrameLayout

    @InjectView(R.id.chat_room_notification_settings_mute)
    private lateinit var muteSwitch: Switch

    override fun getPresenterClass(): Class<Presenter> {
        // Unchecked cast: whatever the type argument, the presenter class returned is always
        // ChatRoomNotificationsSettingsPresenter.
        return ChatRoomNotificationsSettingsPresenter::class.java as Class<Presenter>
    }

    override fun onStart(previousScreenBundle: Bundle?) {
        super.onStart(previousScreenBundle)
        // Subscribes before setChatId, so the UPDATE_SCREEN fired after the room loads reaches
        // this screen.
        presenter.subscribe(this)
        if (previousScreenBundle != null && previousScreenBundle.containsKey(KEY_CHAT_ROOM_ID)) {
            val id = previousScreenBundle.getLong(KEY_CHAT_ROOM_ID)
            presenter.setChatId(id)
        } else {
            // With no room id, the views show the presenter's current level, which starts as ALL.
            updateScreen()
        }
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.chat_room_notification_setting_level_container -> {
                // Opens the level popup anchored to the label. The chosen item comes back through
                // onMenuItemClick.
                showPopupMenu(R.menu.chat_room_notifications_level, levelLabel, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        }
        super.onClick(view)
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Only Save is left from the edit menu; discard is removed.
        menu.removeItem(R.id.mi_edit_discard)
    }

    @MainThread
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Items handled here return true. Any other item is passed to the superclass, which
        // decides the result.
        var result = true
        val id = item.itemId
        when (id) {
            R.id.chat_room_notifications_mentions -> {
                // Assigning activeLevel fires UPDATE_SCREEN, which redraws the views.
                presenter.activeLevel = ChatRoomNotificationLevel.MENTIONS
            }

            R.id.chat_room_notifications_all -> {
                presenter.activeLevel = ChatRoomNotificationLevel.ALL
            }

            R.id.mi_edit_save -> presenter.actionSave()
            else -> result = super.onMenuItemClick(item)
        }
        return result
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        val e = event.type as ChatRoomNotificationsSettingsPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + e.name)
        when (e) {
            ChatRoomNotificationsSettingsPresenter.Events.UPDATE_SCREEN -> updateScreen()
            ChatRoomNotificationsSettingsPresenter.Events.GO_UP ->
                coordinator.flow(Bundle(1).apply { putLong("CHAT_ROOM", presenter.id) })
                    .goBack()
        }
    }

    private fun updateScreen() {
        // Detaches the listener while isChecked is set in code, so the change does not call
        // setMute and trigger another redraw.
        muteSwitch.setOnCheckedChangeListener(null)
        when (presenter.activeLevel) {
            ChatRoomNotificationLevel.ALL -> {
                muteSwitch.isChecked = false
                levelValue.text = getString(R.string.tAllNewMessages)
                levelValue.visibility = View.VISIBLE
                levelLabel.visibility = View.VISIBLE
            }

            ChatRoomNotificationLevel.MENTIONS -> {
                muteSwitch.isChecked = false
                levelValue.text = getString(R.string.tMentions)
                levelValue.visibility = View.VISIBLE
                levelLabel.visibility = View.VISIBLE
            }

            ChatRoomNotificationLevel.MUTE -> {
                muteSwitch.isChecked = true
                // While muted, the level row is hidden, because the popup choice would replace
                // MUTE.
                levelValue.visibility = View.GONE
                levelLabel.visibility = View.GONE
            }
            else -> {}
        }
        // Reattached once the views match the state. A user toggle calls setMute, which changes
        // activeLevel and fires UPDATE_SCREEN, re-running this method.
        muteSwitch.setOnCheckedChangeListener { _: CompoundButton?, b: Boolean ->
            presenter.setMute(b)
        }
    }

    override fun getTitle(): String {
        return getString(R.string.tNotifications)
    }

    companion object {
        private const val TAG = "ChatRoomNotificationsSettingsScreen"
        /**
         * Bundle key that onStart reads to get the room id to load.
         */
        const val KEY_CHAT_ROOM_ID = "KEY_CHAT_ROOM_ID"
    }
}
