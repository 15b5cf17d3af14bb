/*
 * Shows local contacts and publishes the presenter's id Bundle merged into the caller's bundle,
 * then closes its dialog if it has one.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter
import com.lanvino.common.util.t9.ContactDataItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen

/**
 * Picks local contacts, at most "max_number_of_choices" of them; publishes the caller's bundle
 * (e.g. its "KEY_ITEM_POSITION") with "contacts_ids" added.
 */
@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
class ContactPickerScreen : AbstractPickerScreen<ContactPickerPresenter, ContactDataItem>() {

    override fun createAdapter(): AbstractMultiSelectRecyclerAdapter<ContactDataItem, *> =
        ContactSearchListAdapter(mRecyclerView, presenter.dataProvider)

    /**
     * With a null bundle or no "max_number_of_choices" key there is no limit (Int.MAX_VALUE).
     */
    override fun getMaximumNumberOfSelections(bundle: Bundle?): Int =
        bundle?.getInt("max_number_of_choices", Int.MAX_VALUE) ?: Int.MAX_VALUE

    override fun onDataProcessed(data: Any?) {
        // putAll adds "contacts_ids" to mBundle, so keys the caller passed in are published back
        // with it.
        if (data is Bundle && shouldPublishResult()) {
            mBundle.putAll(data)
            publishResult(mBundle)
        }
        // The dialog closes whether or not a result was published.
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        }
    }

    override fun getPresenterClass(): Class<out ContactPickerPresenter> = ContactPickerPresenter::class.java

    override fun getTitle(): String? = getString(R.string.tSelectContact)

    override fun getNoDataString(): Int = R.string.tContactsEmpty
}
