/*
 * Shows buddies on a tab screen through either a grouped data provider or a flat one, and turns
 * provider callbacks into presenter events for the screen. onCreate builds three providers,
 * subscribes the shared listener to the buddy-request provider and picks the active provider from
 * isGroupView; the screen must then call startDataProviderSubscription to attach that listener to
 * the active provider. The stored parent and child positions are shared state that activePerson,
 * getActiveItemData, deleteActiveItem, canSendImActiveItem and sendIm all read. Availability
 * filters reach every provider, while search text reaches only the active one.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.annotation.SuppressLint
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.providers.BuddyDataProvider
import com.lanvino.common.controller.contacts.buddy.providers.BuddyGroupDataProvider
import com.lanvino.common.controller.contacts.buddy.providers.BuddyRequestDataProvider
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.presence.BuddyPresenceMatcher
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R

open class BuddyTabPresenter : AbstractPresenter() {

    lateinit var buddyGroupDataProvider: IContactActionDataProvider<out Any>
    lateinit var buddyDataProvider: IContactActionDataProvider<out Any>
    lateinit var buddyRequestDataProvider: IContactActionDataProvider<out Any>

    lateinit var activeDataProvider: IContactActionDataProvider<out Any>
    /**
     * Defaults to grouped mode; setupGroupView only stores the flag, so setupDataProvider must be
     * called as well before the active provider changes.
     */
    var isGroupView = true
    var listOfDataProviders = ArrayList<IContactActionDataProvider<out Any>>()

    /**
     * Both positions stay UNKNOWN_ID (-1) until a click or setActiveItemPosition stores real
     * values.
     */
    protected var mParentActivItemPosition = UNKNOWN_ID
    protected var mChildActivItemPosition = UNKNOWN_ID

    private val settings: Settings
        get() = BriaGraph.settings

    private val buddyComparator: BuddyComparator
        get() = BriaGraph.getBuddyComparator()

    private val sipBuddyAccounts: SipBuddyAccounts
        get() = BriaGraph.sipBuddyAccounts

    private val ownPresenceManager: OwnPresenceManager
        get() = BriaGraph.ownPresenceManager

    private val buddyRequests: BuddyRequests
        get() = BriaGraph.buddyRequests

    private lateinit var presenceMatcher: BuddyPresenceMatcher

    /**
     * One listener instance serves both the buddy-request provider and the active provider, so
     * callbacks from either raise the same presenter events.
     */
    private val iExtendedFilterableDataProviderListener = object : IExtraFilterableDataProviderListener {
        override fun onDataLoaded(isEmpty: Boolean) {
            // UPDATE_ALL_DATA fires only for non-empty data, but SETUP_VISIBILITY fires on every
            // load so the screen can switch to its empty or loading state.
            if (!isEmpty) {
                firePresenterEvent(Events.UPDATE_ALL_DATA)
            }
            firePresenterEvent(Events.SETUP_VISIBILITY)
        }

        override fun updatedItem(parentPosition: Int, childPosition: Int) {
            val dataItem = Bundle()
            dataItem.putInt(BuddyTabScreen.PARENT_INDEX, parentPosition)
            dataItem.putInt(BuddyTabScreen.CHILD_INDEX, childPosition)
            firePresenterEvent(Events.UPDATE_ITEM, dataItem)
        }

        override fun removedItem(parentPosition: Int?, childPosition: Int?) {
            val dataItem = Bundle()
            // The nullable positions are force-unwrapped, so a removal callback with a null
            // position throws here instead of firing the event.
            dataItem.putInt(BuddyTabScreen.PARENT_INDEX, parentPosition!!)
            dataItem.putInt(BuddyTabScreen.CHILD_INDEX, childPosition!!)
            firePresenterEvent(Events.REMOVED_ACTIVE_ITEM, dataItem)
        }

        override fun addedItem() {
        }

        override fun onDataLoading() {
        }
    }

    @SuppressLint("RxSubscribeOnError")
    override fun onCreate() {
        super.onCreate()

        // Providers must exist before the request subscription and setupDataProvider read the
        // lateinit fields.
        initDataProviders()
        startBuddyRequestSubscription()

        setupDataProvider(isGroupView)

        // presenceMatcher is lateinit and set only here, so getPresenceMatcher called before
        // onCreate throws UninitializedPropertyAccessException.
        presenceMatcher = BuddyPresenceMatcher(context, BriaGraph.buddies)
    }

    private fun initDataProviders() {
        buddyGroupDataProvider = BuddyGroupDataProvider(BriaGraph.buddies, sipBuddyAccounts, buddyComparator, BriaGraph.accounts)
        buddyDataProvider = BuddyDataProvider(BriaGraph.buddies, sipBuddyAccounts, buddyComparator, BriaGraph.teams, BriaGraph.accounts)
        buddyRequestDataProvider = BuddyRequestDataProvider(buddyRequests)

        // The list holds the grouped, flat and request providers in that order, and
        // subFilterChanged walks it.
        listOfDataProviders.add(buddyGroupDataProvider)
        listOfDataProviders.add(buddyDataProvider)
        listOfDataProviders.add(buddyRequestDataProvider)
    }

    /**
     * The parameter shadows the isGroupView field, which this method leaves unchanged.
     */
    fun setupDataProvider(isGroupView: Boolean) {
        if (isGroupView) {
            activeDataProvider = buddyGroupDataProvider
        } else {
            activeDataProvider = buddyDataProvider
        }
    }

    fun setupGroupView(groupView: Boolean) {
        isGroupView = groupView
    }

    fun getPresenceMatcher(): IPresenceMatcher? {
        return presenceMatcher
    }

    val isDataProviderLoading: Boolean
        get() = (activeDataProvider as IFilterableDataProvider<*>).isDataLoading

    val isDataProviderEmpty: Boolean
        get() = activeDataProvider.itemsCount == 0

    val activePerson: Buddy?
        get() {
            try {
                // In grouped mode both positions locate a child item, whose unique identifier is
                // then looked up in the buddy store; in flat mode only the child position is used
                // as a list index.
                if (activeDataProvider is BuddyGroupDataProvider) {
                    val childItem = (activeDataProvider as BuddyGroupDataProvider).getChildItem(
                            mParentActivItemPosition,
                            mChildActivItemPosition)
                    val uniqueIdentifier = childItem?.uniqueIdentifier
                    return BriaGraph.buddies.getBuddyByNewKey(uniqueIdentifier!!)!!
                } else return activeDataProvider.getItemAt(mChildActivItemPosition) as Buddy?
            } catch (exc: Exception) {
                return null
            }

        }

    open fun getActiveItemData(): Bundle {
        val activeItemDataProvider = Bundle()
        // CONTACT_TYPE is always present; when activePerson is null the bundle holds nothing else.
        activeItemDataProvider.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)

        val buddy = activePerson ?: return activeItemDataProvider
        // Only a SipBuddy adds the SIP sub-type and contact id; an XmppBuddy or any other buddy
        // gets just the contact type.
        if (buddy !is XmppBuddy) {
            if (buddy is SipBuddy) {
                activeItemDataProvider.putString("CONTACT_SUB_TYPE", "SIP")
                activeItemDataProvider.putString("CONTACT_ID", buddy.contactId)
            }
        }

        return activeItemDataProvider
    }

    open val buddyRequestData: Bundle
        get() {
            val requestBundle = Bundle()
            // Reads the request by child position alone; a non-request or null item makes the cast
            // throw.
            val item = buddyRequestDataProvider.getItemAt(mChildActivItemPosition)
            requestBundle.putSerializable("REQUEST_BUDDY_ID", item as BuddyRequest)
            return requestBundle
        }

    val loadingString: String
        get() = resources.getString(R.string.tBuddiesLoading)

    val errorDataString: String
        get() = resources.getString(R.string.tBuddiesEmpty)

    fun storeBuddyClickDescriptor(descriptor: BuddyGroupAdapter.BuddyChildClickDescriptor) {
        // Stores the clicked child's coordinates so later actions on the active item refer to it.
        setActiveItemPosition(descriptor.parentPosition, descriptor.childPosition)
    }

    fun setActiveItemPosition(parentPosition: Int, childPosition: Int) {
        mParentActivItemPosition = parentPosition
        mChildActivItemPosition = childPosition
    }

    fun initSearch(queryForSearch: String) {
        // Search filters only the active provider; the request provider keeps its own contents.
        activeDataProvider.filterDataProvider(queryForSearch)
    }

    open fun deleteActiveItem() {
        activeDataProvider.removeActiveItem(mParentActivItemPosition, mChildActivItemPosition)
    }

    fun canSendImActiveItem(): Boolean {
        return activeDataProvider.checkIMAvailableForContact(mParentActivItemPosition, mChildActivItemPosition)
    }

    val allBuddyAddableAccounts: List<Account>
        get() = BriaGraph.accounts.getAccounts(AccountsFilter.ACTIVE_IM_NO_HARDWIRED)

    val isPresenceStatusOffline: Boolean
        get() = ownPresenceManager.presence != null && ownPresenceManager.presence!!.isStatusOffline

    fun acceptAllBuddyRequests() {
        buddyRequests.acceptAllBuddyRequests()
    }

    fun declineAllBuddyRequests() {
        buddyRequests.declineAllBuddyRequests()
    }

    fun sendIm() {
        val bundleForIm = Bundle()
        val listOfId = ArrayList<String>()
        // The active provider builds the participant key from the stored positions, and that
        // single key goes into the BUDDY_IDS list.
        val idParticipant = activeDataProvider.makeKeyForSendIm(mParentActivItemPosition, mChildActivItemPosition)

        listOfId.add(idParticipant)
        bundleForIm.putStringArrayList("BUDDY_IDS", listOfId)

        // A key whose participant type is Sip opens a SIP chat; every other type falls back to
        // XMPP.
        val conversationType = if (Participant(idParticipant).getType() === EAccountType.Sip)
            ChatType.SIP
        else
            ChatType.XMPP

        bundleForIm.putInt("CONVERSATION_TYPE", conversationType.typeId)
        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundleForIm)
    }

    fun isBuddyRequestRecyclerContainerVisible(): Boolean {
        // The request list shows with one or more requests, while the accept-all and decline-all
        // buttons need at least two; with exactly one request the list shows and the buttons stay
        // hidden.
        return buddyRequestDataProvider.itemsCount > 0
    }

    fun isBuddyRequestButtonsContainerVisible(): Boolean {
        return buddyRequestDataProvider.itemsCount > 1
    }

    fun startDataProviderSubscription() {
        // The listener is attached before the filter call, so callbacks that call raises can reach
        // it.
        activeDataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
        activeDataProvider.filterDataProvider("")
    }

    fun startBuddyRequestSubscription() {
        // Runs from onCreate, so request updates reach the listener regardless of which buddy
        // provider is active.
        buddyRequestDataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
        buddyRequestDataProvider.filterDataProvider("")
    }

    fun removeDataProviderSubscription() {
        // Detaches only from the active provider; the listener stays attached to the request
        // provider.
        activeDataProvider.detachWeakListenerV2(iExtendedFilterableDataProviderListener)
    }

    fun subFilterChanged(buddyAvailability: BuddyAvailability) {
        // Unlike initSearch, the availability filter goes to every provider, including the
        // inactive buddy provider and the request provider.
        for (provider in listOfDataProviders) {
            provider.filterDataProvider(buddyAvailability)
        }
    }

    enum class Events : IPresenterEventTypeEnum {
        /**
         * Event types the screen receives through firePresenterEvent; SHOW_TOAST is never fired in
         * this class.
         */
        UPDATE_ALL_DATA, UPDATE_ITEM, REMOVED_ACTIVE_ITEM, SHOW_TOAST, SETUP_VISIBILITY, SHOW_IM_CONVERSATION
    }

    companion object {
        const val UNKNOWN_ID = -1
    }

}
