/*
 * Lists a room's members as plain names from ChatRoomMembersPresenter and turns taps into
 * presenter calls. items holds the presenter's entries in the same order as the adapter's names,
 * so a list position maps back to its entry. onStart points the presenter at the room from the
 * bundle, if there is one, and follows its data stream. Presenter events switch the empty text,
 * show toasts and open the conversation, number-chooser and phone-action screens. The chosen
 * number comes back through onNewMessage and is matched to the buddy remembered when the chooser
 * was opened.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.im.chatroom.add.afterChange

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

/**
 * The members of the chat room whose id comes as KEY_CHAT_ROOM_ID, with a search field. A tap
 * calls the member; a long press on a member the user may remove removes them from the room.
 */
@Layout(R.layout.chat_room_members_screen)
class ChatRoomMembersScreen : AbstractScreen<ChatRoomMembersPresenter>() {
    companion object {
        private const val TAG = "ChatRoomMembersScreen"
        const val KEY_CHAT_ROOM_ID = "KEY_CHAT_ROOM_ID"
    }

    @InjectView(R.id.chat_room_members_search)
    private lateinit var searchField: EditText

    @InjectView(R.id.chat_room_members_list)
    private lateinit var list: ListView

    @InjectView(R.id.chat_room_members_empty)
    private lateinit var emptyText: TextView

    private var items: List<ChatRoomMembersPresenter.Item> = emptyList()
    /**
     * Set when the number chooser is opened and read when its result arrives; null if this screen
     * opened no chooser.
     */
    private var numberChooserKey: XmppChatParticipantKey? = null
    private lateinit var adapter: ArrayAdapter<CharSequence>

    override fun getPresenterClass(): Class<ChatRoomMembersPresenter> = ChatRoomMembersPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts empty; showItems fills it.
        adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, ArrayList())
        list.adapter = adapter
        // Members without an XMPP buddy are not called, and a position past the end of items does
        // nothing.
        list.setOnItemClickListener { _, _, position, _ ->
            items.getOrNull(position)?.xmppBuddy?.let { presenter.call(it) }
        }
        list.setOnItemLongClickListener { _, _, position, _ ->
            val item = items.getOrNull(position)
            // Only the owner removes members; for anyone else the long press does nothing.
            if (item != null && presenter.amIOwner()) presenter.removeFromChatRoom(item.xmppChatParticipantKey)
            // The press counts as handled whenever a row was hit, owner or not, so no click
            // follows it.
            item != null
        }
        // Every edit of the search text filters again through the presenter.
        searchField.afterChange { presenter.filterBy(it) }
    }

    override fun onStart(previousScreenBundle: Bundle?) {
        super.onStart(previousScreenBundle)
        presenter.subscribe(this)
        // Without the key the presenter keeps the room it already had, as on a restart without a
        // bundle.
        if (previousScreenBundle != null && previousScreenBundle.containsKey(KEY_CHAT_ROOM_ID)) {
            presenter.initForRoom(previousScreenBundle.getLong(KEY_CHAT_ROOM_ID))
        }
        // Each emission replaces the whole list through showItems.
        presenter.getData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showItems(it) }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    private fun showItems(newItems: List<ChatRoomMembersPresenter.Item>) {
        items = newItems
        adapter.clear()
        // Only display names go to the adapter; items keeps the entries they came from.
        adapter.addAll(newItems.map { it.nameForDisplay })
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as ChatRoomMembersPresenter.Events) {
            ChatRoomMembersPresenter.Events.DATA_LOADING -> {
                emptyText.setText(R.string.tLoading)
                // The empty view is first attached here, so an empty list shows nothing until
                // DATA_LOADING arrives; DATA_LOADED later changes only its text.
                list.emptyView = emptyText
            }
            ChatRoomMembersPresenter.Events.DATA_LOADED -> emptyText.setText(R.string.tChatRoomNoMembers)
            // A data value that is not a String gives null to the toast.
            ChatRoomMembersPresenter.Events.SHOW_SNACK -> toastShort(event.data as? String)
            ChatRoomMembersPresenter.Events.SHOW_MESSAGE_LONG -> toastLong(event.data as? String)
            ChatRoomMembersPresenter.Events.GO_UP -> coordinator.flow().goBack()
            ChatRoomMembersPresenter.Events.GO_TO_IM_CONVERSATION -> coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            ChatRoomMembersPresenter.Events.SHOW_NUMBER_CHOOSER_FOR_CALL -> {
                val buddy = event.data as XmppBuddy
                // Kept for onNewMessage, because the chooser's result is read only for its
                // selected number.
                numberChooserKey = buddy.key
                showScreenForResult(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY, Bundle().apply { putBundle("IN_BUDDY_KEY", buddy.key.toBundle()) })
            }
            ChatRoomMembersPresenter.Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG -> {
                val params = event.data as ChatRoomMembersPresenter.PhoneActionsDialogParams
                val args = Bundle().apply {
                    putString("KEY_CONTACT_NAME", params.contactName)
                    putParcelable("KEY_PHONE_NUMBER", params.phoneNumber)
                }
                ScreenHolderDialog.builder(activity).screen(EScreenList.PHONE_ACTION_SELECT).bottomSheet().bundle(args).build().show()
            }
        }
    }

    override fun onNewMessage(msgData: Bundle, messageSenderScreen: IScreenEnum) {
        super.onNewMessage(msgData, messageSenderScreen)
        if (messageSenderScreen == EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY) {
            // Results from other screens are ignored.
            presenter.callXmppNumber(numberChooserKey, msgData.getString("RESULT_SELECTED_NUMBER"))
        }
    }

    override fun getTitle(): String = getString(R.string.tChatRoomMembers)
}
