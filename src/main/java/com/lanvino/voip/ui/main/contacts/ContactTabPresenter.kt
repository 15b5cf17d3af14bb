/*
 * Presenter for a contacts list tab. onCreate builds a contact data provider and a presence
 * matcher. setupDataProviderSubscription then attaches a listener that turns provider callbacks
 * into presenter Events and requests the unfiltered list. The view stores the chosen row through
 * setActiveItemPosition, and the details, edit, delete, favorite and IM actions read that row and
 * fire Events that carry a Bundle or an item. onCreate must run before any other member that
 * touches dataProvider or the matcher, because both are lateinit and throw if read earlier.
 */
package com.lanvino.voip.ui.main.contacts

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.presence.ContactPresenceMatcher
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ContactDataProviderV2
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import java.util.ArrayList

open class ContactTabPresenter() : AbstractPresenter() {

    companion object {
        const val UNKNOWN_ID = -1
        private const val TAG = "ContactTabPresenter"
    }

    /**
     * Assigned in onCreate. Every action here resolves the active row through this provider.
     */
    lateinit var dataProvider: IContactActionDataProvider<*>
    private lateinit var contactPresenceMatcher : ContactPresenceMatcher
    val presenceMatcher : IPresenceMatcher?
        get() = contactPresenceMatcher

    private val settings : Settings
        get() = BriaGraph.settings

    private val sipBuddyAccounts : SipBuddyAccounts
        get() = BriaGraph.sipBuddyAccounts

    private fun startContactsSearch(): ContactFetcher.Builder {
        return BriaGraph.startContactsSearch()
    }

    /**
     * Starts at -1 before any row is chosen. activePerson catches any exception from looking up
     * this position and yields null.
     */
    protected var mActiveItemPosition: Int = -1

    private val iExtendedFilterableDataProviderListener = object : IExtraFilterableDataProviderListener {
        override fun onDataLoading() {}

        // LIST_UPDATED fires only for non-empty data. SETUP_VISIBILITY fires on every load so the
        // view can switch between its empty state and the list.
        override fun onDataLoaded(isEmpty: Boolean) {
            if (!isEmpty) {
                firePresenterEvent(Events.LIST_UPDATED)
            }
            firePresenterEvent(Events.SETUP_VISIBILITY)
        }

        // parentPosition is dropped and only childPosition, which may be null, goes out with the
        // event.
        override fun updatedItem(parentPosition: Int, childPosition: Int?) {
            firePresenterEvent(Events.ITEM_UPDATED, childPosition)
        }

        override fun removedItem(parentPosition: Int?, childPosition: Int?) {
            firePresenterEvent(Events.REMOVED_ACTIVE_ITEM, childPosition)
        }

        override fun addedItem() {

        }
    }

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED,
        ITEM_UPDATED,
        REMOVED_ACTIVE_ITEM,
        SHOW_TOAST,
        SHOW_CONTACT_EDIT_SCREEN,
        SHOW_UNDO_ACTION_FOR_REMOVE,
        SETUP_VISIBILITY,
        SHOW_DETAILS_SCREEN,
        SHOW_IM_CONVERSATION
    }

    @SuppressLint("RxSubscribeOnError")
    override fun onCreate() {
        super.onCreate()
        // startContactsSearch is passed as a function reference so the provider can start contact
        // searches itself.
        dataProvider = ContactDataProviderV2(
            context,
            settings,
            BriaGraph.contactsApi.observable,
            BriaGraph.contactsApi,
            BriaGraph.contactsDB,
            BriaGraph.buddies,
            sipBuddyAccounts,
            BriaGraph.licenseController,
            ::startContactsSearch
        )
        contactPresenceMatcher = ContactPresenceMatcher(context, BriaGraph.sipBuddies)
    }

    /**
     * The as? cast calls destroy only when the provider is a ContactDataProviderV2; other provider
     * types are left as they are.
     */
    override fun onDestroy() {
        super.onDestroy()
        (dataProvider as? ContactDataProviderV2)?.destroy()
    }

    fun isDataProviderLoading(): Boolean {
        return (dataProvider as IFilterableDataProvider<*>).isDataLoading
    }

    fun isDataProviderEmpty(): Boolean {
        return dataProvider.itemsCount == 0
    }

    fun showDetailsScreen() {
        firePresenterEvent(Events.SHOW_DETAILS_SCREEN, getActiveItemData())
    }


    /**
     * Open so subclasses can supply other keys or contact types. With no active person, CONTACT_ID
     * is "-1".
     */
    open fun getActiveItemData(): Bundle {
        val bundle = Bundle()
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        bundle.putString("CONTACT_ID", activePersonId)
        return bundle
    }

    // Falls back to UNKNOWN_ID when there is no active person or it has no identifier
    protected val activePersonId: String
        get() {
            val activePerson = activePerson
            // A null active person or an empty uniqueIdentifier both give "-1", the string form of
            // UNKNOWN_ID.
            return if (activePerson != null && !TextUtils.isEmpty(activePerson.uniqueIdentifier)) {
                activePerson.uniqueIdentifier
            } else UNKNOWN_ID.toString()
        }

    protected val activePerson: IPersonListItem?
        get() {
            try {
                // getItemAt is called with the stored position, and the result is cast to a
                // nullable IPersonListItem.
                return dataProvider.getItemAt(mActiveItemPosition) as IPersonListItem?
            } catch (e: Exception) {
                Log.i(TAG, "Active person is null")
                return null
            }

        }

    fun getLoadingString(): String {
        return resources.getString(R.string.tContactsLoading)
    }

    fun getErrorDataString(): String {
        return resources.getString(R.string.tContactsEmpty)
    }

    fun setActiveItemPosition(adapterPosition: Int) {
        mActiveItemPosition = adapterPosition
    }

    fun initSearch(queryForSearch:String) {
        dataProvider.filterDataProvider(queryForSearch);
    }

    fun viewEditScreen() {
        // Starts from the same bundle the details screen gets and adds the edit action for
        // ContactEditPresenter.
        val data = getActiveItemData()
        data.putString(
            ContactEditPresenter.KEY_SCREEN_ACTION,
            ContactEditPresenter.ACTION_EDIT
        )
        firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, data)
    }

    open fun deleteActiveItem() {
        // Parent index 0 is fixed, so the row position is always used as the child index of a
        // single group.
        dataProvider.removeActiveItem(0, mActiveItemPosition)
    }

    open fun deleteActiveItemFromFavorite() {
        // The favorite is read before removal so the undo event carries an item that
        // undoFavoriteRemove can add back. toInt throws NumberFormatException for a non-numeric
        // identifier, while "-1" becomes -1.
        val favorite = BriaGraph.favoritesApi.getFavoriteItemByCurrentOwner(activePersonId.toInt()) as FavoriteDataItem
        firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, favorite)
        BriaGraph.favoritesApi.removeFavorite(activePersonId.toInt())
    }

    /**
     * Re-evaluated on each read against the current active row and settings owner.
     */
    val isContactFavorite:Boolean
        get() = BriaGraph.favoritesApi
                .isContactFavoriteByCurrentOwner(activePersonId.toInt())

    fun addContactToFavorite() {
        // blockingGet blocks the calling thread until the search finishes. An empty result becomes
        // null and nothing is added.
        val contact = startContactsSearch().byId(activePersonId).asMaybe().blockingGet() as Contact?
        if (contact != null) {
            // A null display name is stored as an empty string, and the favorite is tied to the
            // current settings owner.
            val favorite = FavoriteDataItem.builder(
                contact.intId,
                BriaGraph.settings.owner,
                contact.displayName ?: ""
            ).setImageUri(contact.photoUri).build()
            // The toast is shown only when addFavorite reports success.
            if (BriaGraph.favoritesApi.addFavorite(favorite)) {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteAddSuccess))
            }
        }
    }

    /**
     * Takes the item delivered with SHOW_UNDO_ACTION_FOR_REMOVE and adds it back.
     */
    fun undoFavoriteRemove(favorite: FavoriteDataItem) {
        BriaGraph.favoritesApi
            .addFavorite(favorite)
    }

    fun canSendImActiveItem(): Boolean = dataProvider.checkIMAvailableForContact(0, mActiveItemPosition)

    fun sendIm() {
        val bundle = Bundle()
        val buddyIds = ArrayList<String>()
        // One key is built from the active row. Its parsed account type selects a SIP
        // conversation; any other type gives XMPP.
        val buddyId = dataProvider.makeKeyForSendIm(0, mActiveItemPosition)
        buddyIds.add(buddyId)
        bundle.putStringArrayList("BUDDY_IDS", buddyIds)
        bundle.putInt("CONVERSATION_TYPE",
            if (Participant(buddyId).type == EAccountType.Sip)
                ChatType.SIP.typeId
            else ChatType.XMPP.typeId)
        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }


    fun setupDataProviderSubscription() {
        // The listener is attached before the empty-query filter, so the load callbacks from that
        // request reach it.
        dataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
        dataProvider.filterDataProvider("")
    }
}
