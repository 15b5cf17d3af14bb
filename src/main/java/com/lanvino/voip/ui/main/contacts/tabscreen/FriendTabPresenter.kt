/*
 * Backs the friends tab by building a Genband friend data provider and a presence matcher in
 * onCreate, which must run first because both are lateinit. The screen then calls
 * setupDataProviderSubscription, and the provider's callbacks come back through the inner listener
 * as LIST_UPDATED, SETUP_VISIBILITY, ITEM_UPDATED and REMOVED_ACTIVE_ITEM events. Each user action
 * reads the row stored by setActiveItemPosition, so the position must be set before details, edit,
 * delete or IM are requested. Those actions pack the chosen entry into a Bundle and fire it as an
 * event for the screen to act on.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.genband.FriendPresenceMatcher
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandFriendsDataProvider
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import java.util.ArrayList

/**
 * Presenter for the friends tab. Items come from the Genband contact module and buddies; its
 * events are its own Events, which the friends tab reads.
 */
class FriendTabPresenter : AbstractPresenter() {
    /**
     * Starts at -1, meaning no row is chosen; activePerson swallows whatever reading this position
     * throws and returns null instead.
     */
    protected var mActiveItemPosition = -1
    lateinit var dataProvider: IContactActionDataProvider<*>
    private lateinit var presenceMatcher: FriendPresenceMatcher
    // Kept as a field because the data provider only holds a weak reference to it
    private val iExtendedFilterableDataProviderListener: IExtraFilterableDataProviderListener = TabListDataProviderListener()
    private val settings: Settings
        get() = BriaGraph.settings
    private val sipBuddyAccounts: SipBuddyAccounts
        get() = BriaGraph.sipBuddyAccounts

    @SuppressLint("RxSubscribeOnError")
    override fun onCreate() {
        super.onCreate()
        // The double bang throws at creation if the Genband contact module is missing, so the tab
        // cannot be built without it.
        dataProvider = GenbandFriendsDataProvider(BriaGraph.genbandContactModule!!, BriaGraph.buddies)
        presenceMatcher = FriendPresenceMatcher(context, BriaGraph.genbandContactModule)
    }

    fun getPresenceMatcher(): IPresenceMatcher? {
        return presenceMatcher
    }

    fun isDataProviderLoading(): Boolean {
        // The cast assumes the provider also implements IFilterableDataProvider; any other
        // provider fails here with a ClassCastException.
        return (dataProvider as IFilterableDataProvider<*>).isDataLoading
    }

    fun isDataProviderEmpty(): Boolean {
        return dataProvider!!.itemsCount == 0
    }

    fun showDetailsScreen() {
        firePresenterEvent(Events.SHOW_DETAILS_SCREEN, activeItemData)
    }

    protected val activePersonId: String
        /**
         * Falls back to the string "-1" when no person is found or its identifier is blank, so
         * with nothing selected CONTACT_ID is "-1".
         */
        protected get() = if (activePerson != null && !TextUtils.isEmpty(activePerson!!.uniqueIdentifier)) activePerson!!.uniqueIdentifier else (-1).toString()

    protected val activePerson: IPersonListItem?
        protected get() {
            var person: IPersonListItem? = null
            try {
                person = dataProvider!!.getItemAt(mActiveItemPosition) as IPersonListItem
            } catch (ignored: Exception) {
            }
            return person
        }
    /** An address book entry is named by its type and key, as the Genband edit form reads it. */
    open val activeItemData: Bundle
        get() {
            val bundle = Bundle()
            // The safe cast gives null for items that are not Genband friends, and a null type
            // never equals ePab, so those items take the CONTACTS branch below.
            val friend = activePerson as? GenbandFriendDataObject
            if (friend?.type == GenbandFriendDataObject.ContactType.ePab) {
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS)
                bundle.putSerializable("FRIEND_TYPE", friend.type)
                bundle.putString("FRIEND_KEY", friend.uniqueIdentifier)
                return bundle
            }
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            bundle.putString("CONTACT_ID", activePersonId)
            return bundle
        }

    fun getLoadingString(): String {
        return getResources().getString(R.string.tFriendsLoading)
    }

    fun getErrorDataString(): String {
        return getResources().getString(R.string.tFriendsEmpty)
    }

    fun setActiveItemPosition(activeItemPosition: Int) {
        mActiveItemPosition = activeItemPosition
    }

    fun initSearch(queryForSearch: String) {
        dataProvider.filterDataProvider(queryForSearch)
    }
    fun viewEditScreen() {
        val data  = activeItemData
        // Edit reuses the exact bundle the details screen gets and only adds the edit action key.
        data.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, data)
    }

    open fun deleteActiveItem() {
        // The provider is addressed as group 0 with the active position as the child, the same
        // pair used by canSendImActiveItem and sendIm.
        dataProvider!!.removeActiveItem(0, mActiveItemPosition)
    }

    fun canSendImActiveItem(): Boolean {
        return dataProvider!!.checkIMAvailableForContact(0, mActiveItemPosition)
    }

    fun sendIm() {
        val bundle = Bundle()
        val buddies = ArrayList<String>()
        val buddyForIMToActive = dataProvider!!.makeKeyForSendIm(0, mActiveItemPosition)
        buddies.add(buddyForIMToActive)
        bundle.putStringArrayList("BUDDY_IDS", buddies)
        bundle.putInt(
            "CONVERSATION_TYPE",
            if (Participant(buddyForIMToActive).getType() === EAccountType.Sip) ChatType.SIP.typeId else ChatType.XMPP.typeId
        )
        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    fun setupDataProviderSubscription() {
        // The listener is attached before the empty query runs, so the load that this query starts
        // reports back as LIST_UPDATED and SETUP_VISIBILITY.
        dataProvider!!.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
        dataProvider!!.filterDataProvider("")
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

    private inner class TabListDataProviderListener : IExtraFilterableDataProviderListener {

        /**
         * isEmpty is not forwarded; the screen has to ask isDataProviderEmpty itself after
         * SETUP_VISIBILITY.
         */
        override fun onDataLoaded(isEmpty: Boolean) {
            firePresenterEvent(Events.LIST_UPDATED)
            firePresenterEvent(Events.SETUP_VISIBILITY)
        }

        override fun addedItem() {}
        override fun updatedItem(parentPosition: Int, childPosition: Int?) {
            // Only the child position goes out, and it can be null, so receivers must handle a
            // missing position.
            firePresenterEvent(Events.ITEM_UPDATED, childPosition)
        }

        override fun removedItem(parentPosition: Int?, childPosition: Int?) {
            // Fires for any removal the provider reports, not only for the active row, and it
            // carries just the child position.
            firePresenterEvent(Events.REMOVED_ACTIVE_ITEM, childPosition)
        }

        override fun onDataLoading() {}
    }

    /**
     *
     * Static members
     */
    companion object {
        const val UNKNOWN_ID = -1
    }
}
