/*
 * Lets the user pick buddies, then returns the choice merged into the caller's bundle. onCreate
 * passes the launch arguments to the presenter before calling the base onCreate. The base onCreate
 * builds the adapter and initializes the presenter, so the exclusion and the class filter are set
 * before the first load. A spinner switches the presenter between all buddies and online buddies.
 * Presenter events refresh single rows or the whole list. A SUBMIT event sends the adapter's
 * current selection through the same processData path as the done item.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.annotation.MainThread
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uireusable.adapters.BuddyListAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.util.Optional
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen
import com.seraphim.chips.Chip

/**
 * Picks buddies to chat with or to forward to. Takes "present" (keys already in the chat, left
 * out of the list), "BUDDY_TYPE" (buddy class to list) and "max_number_of_choices"; publishes the
 * caller's bundle with "BUDDY_IDS", "chosen_names" and "chosen_addresses" added.
 */
@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
class BuddyPickerScreen : AbstractPickerScreen<BuddyPickerPresenter, Buddy>() {

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        // mBundle may be null; an empty bundle is used instead, so both presenter calls below
        // always get a non-null bundle.
        val args = mBundle ?: Bundle()
        // This must come before super.onCreate, which creates the adapter and calls initialize on
        // the presenter.
        presenter.removeAlreadyPresentBuddies(args)
        // A missing or null BUDDY_TYPE becomes an absent Optional, not a cast failure.
        @Suppress("UNCHECKED_CAST")
        presenter.setBuddyClassFilter(Optional.fromNullable(args.getSerializable("BUDDY_TYPE") as Class<out Buddy>?))
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate, because that is where mAdapter is created.
        mAdapter.setMaximumReachedMessage(activity.getString(R.string.tMaximumSelectionsReached))
        SpinnerUtils.populateSpinner(
            mSpinner,
            getString(R.string.tDisplayAllBuddies),
            getString(R.string.tDisplayOnlyOnlineBuddies)
        )
        SpinnerUtils.setSpinnerListener(mSpinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Position 0 is the first label given to populateSpinner ("all"); any other
                // position means online only.
                if (position == 0) presenter.showAllBuddies() else presenter.showOnlineBuddies()
            }
        })
        mSpinner.visibility = View.VISIBLE
        // The picker still opens without a network; the user only gets a warning.
        if (!presenter.isNetworkAvailable()) {
            toastShort(R.string.tNoDataNetworkAvailable)
        }
    }

    override fun createAdapter(): AbstractMultiSelectRecyclerAdapter<Buddy, *> {
        @Suppress("UNCHECKED_CAST")
        return BuddyListAdapter(
            mRecyclerView,
            presenter.dataProvider as ISimpleDataProvider<Buddy>,
            intArrayOf(R.layout.buddy_list_item_new)
        ) as AbstractMultiSelectRecyclerAdapter<Buddy, *>
    }

    override fun getMaximumNumberOfSelections(bundle: Bundle?): Int {
        // The presenter works out the limit from the bundle instead of reading
        // max_number_of_choices directly; a null bundle counts as empty.
        return presenter.calculateParticipantLimit(bundle ?: Bundle())
    }

    override fun onDataProcessed(data: Any?) {
        // Only a Bundle result is published, and only when shouldPublishResult allows it; putAll
        // keeps the caller's own keys next to the result keys.
        if (data is Bundle && shouldPublishResult()) {
            mBundle.putAll(data)
            publishResult(mBundle)
        }
        // An open dialog is dismissed even when nothing was published.
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            BuddyPickerPresenter.BuddyPickerPresenterEvents.NETWORK_CONNECTION_LOST ->
                toastShort(R.string.tNoDataNetworkAvailable)
            BuddyPickerPresenter.BuddyPickerPresenterEvents.PRESENCE_CHANGED ->
                mAdapter.notifyItemChanged(event.data as Int)
            BuddyPickerPresenter.BuddyPickerPresenterEvents.BUDDY_REMOVED ->
                mAdapter.notifyDataChanged()
            BuddyPickerPresenter.BuddyPickerPresenterEvents.SUBMIT ->
                processData(mAdapter.selectedItems.map { Chip(presenter.chipsDataProvider.getChipLabel(it), it) })
            else -> super.onPresenterEvent(event)
        }
    }

    override fun getPresenterClass(): Class<out BuddyPickerPresenter> = BuddyPickerPresenter::class.java

    override fun getTitle(): String? = getString(R.string.tSelectBuddies)

    override fun getNoDataString(): Int =
        if (presenter.isGroupChatNotCapable()) R.string.tBuddiesGroupChatNotCapable else R.string.tBuddiesEmpty
}
