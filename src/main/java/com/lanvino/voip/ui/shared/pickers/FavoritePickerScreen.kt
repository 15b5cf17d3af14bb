/*
 * A contact picker screen that lets the user select up to 20 contacts, shown either as a full
 * screen or inside a dialog. The adapter reads from the presenter's data provider. The presenter
 * reports through events: SHOW_INFO events become short toasts, and the base screen handles all
 * other events. When processing finishes the hosting dialog is closed, and on teardown the
 * provider's filter is cleared.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import androidx.annotation.MainThread
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter
import com.lanvino.common.util.t9.ContactDataItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerPresenter
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
class FavoritePickerScreen : AbstractPickerScreen<FavoritePickerPresenter, ContactDataItem>() {

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives the adapter the text to show once the selection cap from
        // getMaximumNumberOfSelections is reached. This runs after super.onCreate, so the base
        // setup is done first.
        mAdapter.setMaximumReachedMessage(activity.getString(R.string.tMaximumSelectionsReached))
    }

    @MainThread
    override fun onDestroy(finishing: Boolean) {
        // Resets the search filter on the presenter's data provider before the base teardown, so
        // this screen's filter text does not stay on the provider.
        presenter.dataProvider.filterData("")
        super.onDestroy(finishing)
    }

    override fun onDataProcessed(processedData: Any?) {
        // Closes the dialog only when the screen sits inside one; as a full screen nothing happens
        // here.
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        }
    }

    override fun createAdapter(): AbstractMultiSelectRecyclerAdapter<ContactDataItem, *> {
        return ContactSearchListAdapter(mRecyclerView, presenter.dataProvider)
    }

    override fun getPresenterClass(): Class<out FavoritePickerPresenter> =
        FavoritePickerPresenter::class.java

    override fun getTitle(): String? {
        return getString(R.string.tAddFavorites)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type === AbstractPickerPresenter.PickerPresenterEvents.SHOW_INFO) {
            if (event.data != null) {
                // SHOW_INFO data is treated as a String message; an event with null data shows
                // nothing.
                toastShort(event.data as String)
            }
        } else {
            super.onPresenterEvent(event)
        }
    }

    override fun getMaximumNumberOfSelections(bundle: Bundle?): Int {
        // The cap is fixed at 20; the bundle is ignored.
        return 20
    }

    override fun getNoDataString(): Int {
        return R.string.tContactsEmpty
    }
}
