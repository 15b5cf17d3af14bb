/*
 * Supplies the contact list to ContactPickerScreen and turns the chosen contacts into a Bundle of
 * ids.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.ContactDataChipsProvider
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.t9.ContactDataItem
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter

/**
 * Lists the local contacts and hands the chosen ones back by id under "contacts_ids".
 */
class ContactPickerPresenter : AbstractAdvancedPickerPresenter<ContactDataItem>() {
    /**
     * Created on the first getChipsDataProvider call and then reused.
     */
    private var mChipsDataProvider: ContactDataChipsProvider? = null

    override fun createDataProvider(): IFilterableDataProvider<ContactDataItem> =
        ContactDataProvider(context, BriaGraph.contactsDB)

    override fun getChipsDataProvider(): IChipsViewDataProvider<ContactDataItem> {
        // The chips provider wraps its own ContactDataProvider, separate from the list's provider.
        return mChipsDataProvider ?: ContactDataChipsProvider(ContactDataProvider(context, BriaGraph.contactsDB))
            .also { mChipsDataProvider = it }
    }

    override fun processDataInBackground(data: List<ContactDataItem>): Any? {
        val result = Bundle()
        // Ids are stored as strings in the order received; an empty selection gives an empty list.
        result.putStringArrayList("contacts_ids", ArrayList(data.map { it.id.toString() }))
        return result
    }
}
