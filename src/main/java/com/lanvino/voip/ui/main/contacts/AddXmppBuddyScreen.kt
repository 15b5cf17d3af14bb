/*
 * Collects a username and display name for a new XMPP buddy, passes them to the presenter when
 * Save is tapped, and turns presenter events into UI changes. The screen subscribes in onStart,
 * and in that same step hands any non-empty start bundle to parseBundle. It unsubscribes in
 * onStop, so events arrive only between those two calls. Save start and end show and hide the
 * progress bar. A saved buddy sends navigation up with the buddy's identifier. The raw field text
 * goes into the state bundle and comes back from it.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.annotation.MainThread
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.add_xmpp_buddy_screen_p)
@Menu(R.menu.edit_menu)
class AddXmppBuddyScreen : AbstractScreen<AddXmppBuddyPresenter>() {

    companion object {
        private const val USER_NAME = "USER_NAME"
        private const val DISPLAY_NAME = "DISPLAY_NAME"

        private const val TAG = "AddXmppBuddyScreen"
    }

    @ColorView(fore = ESetting.ColorBrandDefault)
    @InjectView(R.id.add_xmpp_buddy_progress)
    private lateinit var mProgressBar: ProgressBar

    @InjectView(R.id.add_xmpp_buddy_username_field)
    private lateinit var mUsername: EditText

    @InjectView(R.id.add_xmpp_buddy_displayname_field)
    private lateinit var mDisplayName: EditText

    override fun onPresenterEvent(presenterEvent: PresenterEvent) {
        // The cast assumes every event from this presenter has an Events type. The two save
        // markers are single objects, and the other cases are subclasses that carry data.
        val event = presenterEvent.type as AddXmppBuddyPresenter.Events
        when (event) {
            AddXmppBuddyPresenter.Events.SaveStart -> mProgressBar.visibility = View.VISIBLE
            AddXmppBuddyPresenter.Events.SaveEnd -> mProgressBar.visibility = View.GONE
            is AddXmppBuddyPresenter.Events.BuddySaved -> {
                val bundle = Bundle()
                // The parent screen gets the new buddy's uniqueIdentifier under KEY_BUDDY_ID,
                // through the bundle attached to goUp.
                bundle.putString("KEY_BUDDY_ID", event.buddy.uniqueIdentifier)
                mCoordinator.flow().withBundle(bundle).goUp()
            }
            is AddXmppBuddyPresenter.Events.ShowMessage -> showSnack(event.message)
            is AddXmppBuddyPresenter.Events.UpdateImAddress -> mUsername.setText(event.imAddress)
        }
    }

    override fun getPresenterClass(): Class<out AddXmppBuddyPresenter> {
        return AddXmppBuddyPresenter::class.java
    }

    override fun getTitle(): String? {
        return getString(R.string.tAddBuddy)
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @MainThread
    override fun onStart(first: Bundle?) {
        super.onStart(first)
        // Subscribing before parseBundle means any event the presenter emits while parsing already
        // reaches this screen.
        presenter.subscribe(this)
        if(first!=null && !first.isEmpty) presenter.parseBundle(first)
    }

    @MainThread
    override fun onStop(causedByConfigurationChange: Boolean) {
        super.onStop(causedByConfigurationChange)
        // This pairs with the subscribe in onStart, so events stop while the screen is stopped.
        presenter.unsubscribe()
    }

    @MainThread
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val itemId = item.itemId
        when(itemId){
            // The predicate trims every character up to U+0020, which covers spaces and control
            // characters, from both ends. For example, " bob\t" becomes "bob".
            // super.onMenuItemClick still runs for every item.
            R.id.mi_edit_save -> presenter.saveButtonClicked(mUsername.text.toString().trim { it <= ' ' }, mDisplayName.text.toString().trim { it <= ' ' })
            R.id.mi_edit_discard -> mCoordinator.flow().goBack()
            else -> {}
        }
        return super.onMenuItemClick(item)
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        // The untrimmed text is saved, so a restore shows exactly what the user typed.
        stateBundle.putString(USER_NAME, mUsername.text.toString())
        stateBundle.putString(DISPLAY_NAME, mDisplayName.text.toString())
        super.onSaveState(stateBundle)
    }

    @MainThread
    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
        mUsername.setText(stateBundle.getString(USER_NAME))
        mDisplayName.setText(stateBundle.getString(DISPLAY_NAME))
    }
}
