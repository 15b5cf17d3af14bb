/*
 * Shows Genband friends and publishes the presenter's key Bundle merged into the caller's bundle,
 * then closes its dialog if it has one.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen

/**
 * Picks Genband friends, e.g. to forward messages to; publishes the caller's bundle (with its
 * chat action) with "BUDDY_IDS" added.
 */
@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
class FriendPickerScreen : AbstractPickerScreen<FriendPickerPresenter, IPersonListItem>() {

    override fun createAdapter(): AbstractMultiSelectRecyclerAdapter<IPersonListItem, *> {
        // The adapter is built first, then given the presenter's data provider.
        val adapter = GenericPersonAdapter(mRecyclerView)
        adapter.setDataProvider(presenter.dataProvider)
        return adapter
    }

    /**
     * With a null bundle or no "max_number_of_choices" key there is no limit (Int.MAX_VALUE).
     */
    override fun getMaximumNumberOfSelections(bundle: Bundle?): Int =
        bundle?.getInt("max_number_of_choices", Int.MAX_VALUE) ?: Int.MAX_VALUE

    override fun onDataProcessed(data: Any?) {
        // putAll keeps the caller's keys, such as its chat action, next to "BUDDY_IDS".
        if (data is Bundle && shouldPublishResult()) {
            mBundle.putAll(data)
            publishResult(mBundle)
        }
        // The dialog closes whether or not a result was published.
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        }
    }

    override fun getPresenterClass(): Class<out FriendPickerPresenter> = FriendPickerPresenter::class.java

    override fun getTitle(): String? = getString(R.string.tFriends)

    override fun getNoDataString(): Int = R.string.tFriendsEmpty
}
