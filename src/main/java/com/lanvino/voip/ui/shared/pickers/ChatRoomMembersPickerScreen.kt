/*
 * Hosts the chat room members picker. It adds an all/online spinner that drives the presenter's
 * filter and restores the fixed members and spinner position from saved state. Item taps are
 * refused while offline or while buddies are loading. Index-carrying presenter events are turned
 * into adapter notifications. When the selection is processed, the chosen buddies' ids, display
 * names and IM addresses are returned as three parallel string lists in the result bundle, and the
 * dialog is then dismissed.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.annotation.MainThread
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uireusable.adapters.BuddyListAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen
import com.google.android.material.snackbar.Snackbar

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
open class ChatRoomMembersPickerScreen : AbstractPickerScreen<ChatRoomMembersPickerPresenter, Buddy>() {
    /**
     * These positions must match the order of the two labels passed to populateSpinner below.
     */
    private val SPINNER_ALL_BUDDIES = 0
    private val SPINNER_ONLINE_BUDDIES = 1
    /**
     * Bundle key shared by onSaveState, which writes the position, and onCreate, which reads it
     * back.
     */
    private val SPINNER_STATE = "buddy_picker_spinner_state"
    @MainThread
    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        SpinnerUtils.populateSpinner(
            mSpinner,
            getString(R.string.tDisplayAllBuddies),
            getString(R.string.tDisplayOnlyOnlineBuddies)
        )
        SpinnerUtils.setSpinnerListener(mSpinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                mRecyclerView!!.isLayoutFrozen = true
                if (position == SPINNER_ALL_BUDDIES) {
                    presenter!!.setOnlineStatusFilter(BuddyAvailability.All)
                } else if (position == SPINNER_ONLINE_BUDDIES) {
                    presenter!!.setOnlineStatusFilter(BuddyAvailability.Online)
                }
            }
        })
        // Fixed members and the spinner position are read only from saved state. A missing
        // FIXED_MEMBERS entry gives an empty set.
        if (inState != null) {
            val alreadyInChatRoomBuddies: List<String> =
                inState.getStringArrayList(FIXED_MEMBERS) ?: ArrayList<String>()
            presenter!!.setMembers(alreadyInChatRoomBuddies.toSet())
            // -1 means no position was saved, so the spinner keeps its default selection.
            val spinnerSelectedPosition = inState.getInt(SPINNER_STATE, -1)
            if (spinnerSelectedPosition != -1) {
                mSpinner!!.setSelection(spinnerSelectedPosition)
            }
        }
        mSpinner!!.visibility = View.VISIBLE
    }

    @MainThread
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putInt(SPINNER_STATE, mSpinner!!.selectedItemPosition)
    }

    override fun getPresenterClass(): Class<out ChatRoomMembersPickerPresenter> {
        return ChatRoomMembersPickerPresenter::class.java
    }

    override fun getTitle(): String? {
        return activity.getString(R.string.tAddMembers)
    }

    override fun createAdapter(): AbstractMultiSelectRecyclerAdapter<Buddy, *> {
        // The presenter's filterable provider is cast to a simple provider with nullable elements,
        // the type BuddyListAdapter takes.
        val dataProvider: ISimpleDataProvider<Buddy?> = presenter!!.getDataProvider() as ISimpleDataProvider<Buddy?>
        return BuddyListAdapter(
            mRecyclerView,
            dataProvider,
            intArrayOf(R.layout.buddy_list_item_new)
        ) as AbstractMultiSelectRecyclerAdapter<Buddy, *>
    }

    override fun onDataProcessed(data: Any?) {
        // Publishes only when the base class allows it and the data is a list; otherwise it just
        // dismisses. Entries that are not Buddy are skipped. Because each Buddy appends to all
        // three lists, index i refers to the same buddy in ids, names and addresses.
        if (shouldPublishResult() && data is MutableList<*>) {
            val chosenBuddyIds = ArrayList<String?>()
            val chosenBuddyNames = ArrayList<String?>()
            val chosenBuddyAddresses = ArrayList<String?>()
            for (`object` in data) {
                if (`object` is Buddy) {
                    chosenBuddyIds.add(`object`.uniqueIdentifier)
                    chosenBuddyNames.add(`object`.displayName)
                    chosenBuddyAddresses.add(`object`.imAddress)
                }
            }
            val outBundle = Bundle()
            // The id key is an inline literal, unlike the name and address keys in the companion,
            // so receivers must read it by this exact string.
            outBundle.putStringArrayList("BUDDY_IDS", chosenBuddyIds)
            outBundle.putStringArrayList(CHOSEN_BUDDY_NAMES, chosenBuddyNames)
            outBundle.putStringArrayList(CHOSEN_BUDDY_ADDRESSES, chosenBuddyAddresses)
            // Merged into the existing mBundle, so entries already there are kept unless a key is
            // reused.
            mBundle.putAll(outBundle)
            publishResult(mBundle)
        }
        dismissScreenHolderDialog()
    }

    @MainThread
    override fun onItemClick(view: View, position: Int) {
        // The network check runs before the loading check, and both return before super handles
        // the selection, so no tap toggles an item while offline or loading.
        if (!presenter!!.isNetworkAvailable()) {
            Snackbar.make((getLayout() as View?)!!, R.string.tNoInternetConnection, Snackbar.LENGTH_SHORT)
                .show()
            return
        }
        if (presenter!!.isDataLoading()) {
            Snackbar.make((getLayout() as View?)!!, R.string.tBuddiesLoading, Snackbar.LENGTH_SHORT)
                .show()
            return
        }
        super.onItemClick(view, position)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == ChatRoomMembersPickerPresenter.ChatRoomMembersPickerPresenterEvents.PRESENCE_CHANGED) {
            // The presenter sends the row index as a Long; it is narrowed back to an Int adapter
            // position.
            mAdapter!!.notifyItemChanged(((event.data) as Long).toInt())
        } else if (event.type == ChatRoomMembersPickerPresenter.ChatRoomMembersPickerPresenterEvents.BUDDY_REMOVED) {
            mAdapter!!.notifyDataRemoved(((event.data) as Long).toInt())
        } else {
            super.onPresenterEvent(event)
        }
    }

    override fun getMaximumNumberOfSelections(args: Bundle?): Int {
        return 10000
    }

    override fun getNoDataString(): Int {
        return R.string.tBuddiesEmpty
    }

    override fun getNoMatchesFoundString(): Int {
        return R.string.tNoMatchesFound
    }

    companion object {
        /**
         * Key under which the already-present member ids are read from the saved-state bundle.
         */
        val FIXED_MEMBERS = "fixed_members"
        const val CHOSEN_BUDDY_NAMES = "chosen_names"
        const val CHOSEN_BUDDY_ADDRESSES = "chosen_addresses"
    }
}
