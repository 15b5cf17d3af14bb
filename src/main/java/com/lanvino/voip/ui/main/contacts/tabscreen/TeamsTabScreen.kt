/*
 * Shows the teams contact list in a recycler view fed by TeamsTabPresenter, switching between a
 * text view and the list, and opens buddy details or a chat from item taps. onCreate builds the
 * adapter from the presenter's list, data and selection objects and restores the saved scroll
 * state. onStart subscribes the presenter, ties the visibility and adapter subscriptions to
 * mStartStopDisposables, and reselects a saved buddy; onStop unsubscribes the presenter. Search
 * and availability-filter messages from the contact root screen are passed on to the presenter.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.appcompat.widget.PopupMenu

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.teams_tab_screen_layout)
class TeamsTabScreen : AbstractScreen<TeamsTabPresenter>() {

    private val TAG: String = "TeamsTabScreen"
    /**
     * Key under which onSaveState stores the layout manager state and onCreate reads it back.
     */
    private val KEY_LAYOUT_MANAGER_STATE = "KEY_LAYOUT_MANAGER_STATE"

    @InjectView(R.id.teams_recycler)
    private lateinit var recyclerView: FastScrollerRecyclerView

    @InjectView(R.id.teams_text_view)
    private lateinit var textView: TextView

    override fun getTitle(): String? {
        return null
    }

    override fun getPresenterClass(): Class<TeamsTabPresenter> {
        return TeamsTabPresenter::class.java
    }

    private lateinit var mAdapter: TeamsTabAdapter

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        MultiStateViewHelper.setBriaTheme(recyclerView)
        // The adapter holds the presenter's listData and selectionData objects, so the selection
        // set in onStart shows up once notifyDataSetChanged runs.
        mAdapter = TeamsTabAdapter(
            presenter.listData,
            presenter.getData(),
            presenter.selectionData,
            isInTabletMode(),
            this::itemClicked,
            this::itemLongClicked
        )
        recyclerView.layoutManager = PatchedLinearLayoutManager(activity)
        recyclerView.adapter = mAdapter

        val layoutManagerSavedState: Parcelable? =
            savedInstance?.getParcelable(KEY_LAYOUT_MANAGER_STATE)
        // Restores the scroll position written by onSaveState.
        recyclerView.layoutManager?.onRestoreInstanceState(layoutManagerSavedState)
    }

    override fun onStart(savedInstance: Bundle?) {
        super.onStart(savedInstance)
        presenter.subscribe(this)

        // The two views are exclusive: true shows textView and hides the list, false does the
        // reverse; the subscription is held in mStartStopDisposables.
        presenter.getTextVisible().subscribeOnStart(mStartStopDisposables) {
            textView.setVisible(it)
            recyclerView.setVisible(!it)
        }
        mAdapter.onStart(mStartStopDisposables)

        // Reselect the previously opened buddy and scroll to it
        if (savedInstance != null) {
            if (savedInstance.containsKey("KEY_BUDDY_ID")) {
                val openBuddy = savedInstance.getString("KEY_BUDDY_ID")
                val buddy = BriaGraph.buddies.getBuddyByNewKey(openBuddy ?: "")
                // Only an XmppBuddy result is reselected; any other lookup result skips both
                // selection and scrolling.
                if (buddy is XmppBuddy) {
                    presenter.selectionData.selectedBuddy = buddy.key

                    val buddyList = presenter.listData.items
                    // Stays -1 when the buddy is not among the current items; if its key matches
                    // the item at index 3, the list scrolls to position 3.
                    var scroll = -1
                    for ((i, item) in buddyList.withIndex()) {
                        if (item.buddyKey == buddy.key) {
                            scroll = i
                            break
                        }
                    }
                    recyclerView.layoutManager?.scrollToPosition(scroll)
                    // Rebinds every row so each one reads the new selectedBuddy.
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Pairs with presenter.subscribe in onStart.
        presenter.unsubscribe()
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putParcelable(
            KEY_LAYOUT_MANAGER_STATE,
            recyclerView.layoutManager?.onSaveInstanceState()
        )
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Compares by identity, so messages from any other sender are ignored.
        if (sender === EScreenList.CONTACT_ROOT_SCREEN) {
            if (message.containsKey("SEARCH_VALUE_KEY")) {
                // The cast throws if the value is not a String.
                presenter.search(message.get("SEARCH_VALUE_KEY") as String)
            }
            if (message.containsKey("SEARCH_CLOSE_KEY")) {
                // Closing the search and clearing it both reset the presenter to an empty query.
                presenter.search("")
            }
            if (message.containsKey("SEARCH_CLEAR_KEY")) {
                presenter.search("")
            }
            if (message.containsKey("SUB_FILTER_CHANGED")) {
                // The cast throws if the value is not a BuddyAvailability.
                val availability = message.get("SUB_FILTER_CHANGED") as BuddyAvailability
                presenter.buddyAvailabilityChanged(availability)
            }
        }
    }

    private fun itemClicked(item: TeamsTabPresenter.Item) {
        showDetailsScreen(item.buddy)
    }

    private fun itemLongClicked(item: TeamsTabPresenter.Item, view: View) {
        // The long-press menu is shown only outside tablet mode; in tablet mode a long press does
        // nothing.
        if (!isInTabletMode) {
            showPopupMenu(
                R.menu.teams_contact_list_operations,
                view,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                null,
                PopupMenu.OnMenuItemClickListener { menuItem ->
                    when (menuItem!!.itemId) {
                        R.id.contact_option_view -> {
                            showDetailsScreen(item.buddy)
                        }
                        R.id.contact_option_im -> {
                            showImScreen(item.buddy)
                        }
                    }
                    // Returns true for every menu item, including ids not matched above, so the
                    // click always counts as handled.
                    true
                }
            )
        }
    }

    private fun showDetailsScreen(buddy: XmppBuddy) {
        val data = Bundle()
        // Sends the buddy's uniqueIdentifier under KEY_BUDDY_ID, the key name that onStart checks
        // in a saved bundle.
        data.putString("KEY_BUDDY_ID", buddy.uniqueIdentifier)
        mCoordinator.flow(data).goTo(EScreenList.BUDDY_DISPLAY)
    }

    private fun showImScreen(buddy: XmppBuddy) {
        val data = Bundle()
        // Opens an XMPP-type conversation whose participant list holds one entry, the buddy's
        // new-style key.
        data.putInt(
            "CONVERSATION_TYPE",
            ChatType.XMPP.typeId
        )
        val buddyKeys = ArrayList<String>()
        buddyKeys.add(BuddyKeyUtils.getNewBuddyKey(buddy))
        data.putStringArrayList("BUDDY_IDS", buddyKeys)
        mCoordinator.flow(data).goTo(EScreenList.CONVERSATION)
    }
}
