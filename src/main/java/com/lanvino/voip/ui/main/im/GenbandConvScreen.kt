/*
 * Conversation screen that works with GenbandConvPresenter, takes the presenter's directory index
 * from the start bundle, and sends message forwarding through the friend picker. Forwarding puts
 * the forward action in a bundle and opens FRIEND_PICKER for a result. createDialogForResult
 * decides how that picker is shown: a colored dialog in tablet mode, a plain styled one otherwise.
 * Messages that come back from the picker reach onNewMessage and are passed on to
 * handleBuddyPickerMessageAction.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import androidx.annotation.MainThread

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
class GenbandConvScreen : ConvScreen<GenbandConvPresenter>() {
    override fun getPresenterClass(): Class<GenbandConvPresenter> {
        return GenbandConvPresenter::class.java
    }

    @MainThread
    override fun onStart(bundle: Bundle?) {
        // The index is set before super.onStart, so the presenter already holds it when the base
        // startup runs; if the key is absent, the presenter's index is left untouched.
        if (bundle != null && bundle.containsKey("DIRECTORY_LIST_INDEX")) {
            presenter.directoryIndex = bundle.getInt("DIRECTORY_LIST_INDEX")
        }
        super.onStart(bundle)
    }

    @MainThread
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        return if (whichScreen == EScreenList.FRIEND_PICKER) {
            // In tablet mode the picker uses style 9 with the presenter's toolbar color, decoded,
            // as its background; otherwise it uses style 4 with no background color.
            if (isInTabletMode) {
                val actionBar = Coloring.decodeColor(presenter.toolbarColor)
                ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(9)
                    .backgroundColor(actionBar)
                    .bundle(data)
                    .build()
            } else ScreenHolderDialog.builder(activity)
                .screen(whichScreen)
                .style(4)
                .bundle(data)
                .build()
        } else super.createDialogForResult(whichScreen, data)
    }

    /**
     * Opens dialog with list of participants to start forward message action.
     */
    override fun openForwardToDialog() {
        // The composed text is saved before anything else, including for conversations that end up
        // opening no picker.
        saveComposedText()
        val data = Bundle()
        data.putString(ConvPresenter.KEY_CHAT_ACTION, ConvPresenter.ACTION_FORWARD)
        // Only IM-type conversations and chat rooms open the picker; for any other conversation
        // the method stops after saving the text.
        if (presenter.isImType() || presenter.isChatRoom) {
            data.putBoolean("FORWARD_TO", true)
            showScreenForResult(EScreenList.FRIEND_PICKER, data)
        }
    }

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Super handles every message first; only messages whose sender is the same FRIEND_PICKER
        // constant also go to the buddy-picker action handler.
        if (sender === EScreenList.FRIEND_PICKER) {
            handleBuddyPickerMessageAction(message)
        }
    }
}
