/*
 * Lets the user pick contacts from the local contacts database and adds them as favorites. The
 * list comes from a ContactDataProvider. The chips view uses a second, lazily created provider
 * wrapped in ContactDataChipsProvider. During background processing, each selected contact that is
 * not yet a favorite of the current owner becomes a FavoriteDataItem, and all of them are added in
 * a single batch. A SHOW_INFO event reports success, and null is returned to the screen.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.ContactDataChipsProvider
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.t9.ContactDataItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerPresenter

class FavoritePickerPresenter : AbstractAdvancedPickerPresenter<ContactDataItem>() {
    private var mChipsDataProvider: ContactDataChipsProvider? = null

    private val contactsDB: ContactsDB
        private get() = BriaGraph.contactsDB

    override fun createDataProvider(): IFilterableDataProvider<ContactDataItem> {
        return ContactDataProvider(context, contactsDB)
    }

    override fun getChipsDataProvider(): IChipsViewDataProvider<ContactDataItem> {
        // Built once on first request and reused. It wraps its own ContactDataProvider, separate
        // from the instance returned by createDataProvider.
        if (mChipsDataProvider == null) {
            mChipsDataProvider = ContactDataChipsProvider(
                ContactDataProvider(
                    context,
                    contactsDB
                )
            )
        }
        return mChipsDataProvider as ContactDataChipsProvider
    }

    override fun processDataInBackground(data: List<ContactDataItem>): Any? {
        val favorites: MutableList<FavoriteDataItem> = ArrayList<FavoriteDataItem>()
        for (contact in data) {
            // Contacts already favorited by the current owner are skipped. The contact id,
            // narrowed to Int, serves both for this check and as the favorite's domainId.
            if (!BriaGraph.favoritesApi
                    .isContactFavoriteByCurrentOwner(contact.getId().toInt())
            ) {
                val domainId = contact.getId().toInt()
                // Settings are looked up once per contact. A null owner throws at the !! below and
                // aborts the whole batch before anything is added.
                val settings = Settings.get(context)
                val owner: String? = settings.owner
                val domainName = contact.getDisplayName()
                val builder = FavoriteDataItem.Builder(
                    domainId,
                    owner!!,
                    domainName
                ).setImageUri(contact.getImageUri())
                favorites.add(builder.build())
            }
        }
        // One call adds every collected favorite. The info event fires only when that call returns
        // true.
        if (BriaGraph.favoritesApi.addFavorites(favorites)) {
            firePresenterEvent(AbstractPickerPresenter.PickerPresenterEvents.SHOW_INFO, getString(R.string.tFavoriteAddSuccess))
        }
        // Always returns null, so the screen receives no processed data from this presenter.
        return null
    }
}
