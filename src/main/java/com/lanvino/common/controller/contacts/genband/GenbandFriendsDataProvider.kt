/*
 * Shows the Genband friend list as a filterable, alphabet-indexed list with IM and delete actions.
 * provideFullDataSet fetches friends from the module for the current availability filter and
 * rebuilds the letter index while it walks them. provideFilteredDataSet then keeps the entries
 * whose first or last name matches the query. A friend-list update from the module triggers
 * refilter, while a presence change only notifies the listener about the one affected row.
 * buddyFilterType, the index lists and the remembered listener are state shared across these
 * paths.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.genband.FriendUtils

class GenbandFriendsDataProvider : AbstractFilterableListDataProvider<IPersonListItem>, IContactActionDataProvider<IPersonListItem>, IGenbandContactModuleObserver {

    val genbandContactModule: GenbandContactModule
    val buddies: Buddies
    /**
     * alphabetStrings and alphabetPositions are parallel lists. They hold each distinct
     * upper-cased first letter and the index of the item where that letter first appears.
     */
    private var alphabetStrings: ArrayList<String> = arrayListOf()
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)
    /**
     * This holds the last listener attached through attachWeakListenerV2 and is used for
     * single-row presence updates. Detaching any listener sets it to null.
     */
    private var mIFriendsDataProviderListenerListener : IExtraFilterableDataProviderListener? = null
    /**
     * This is the running item index during indexing; clearIndexerContent resets it to 0.
     */
    private var counterSelectionsPosition: Int = 0
    /**
     * This availability filter is passed to getFriendList and starts as All.
     */
    var buddyFilterType: BuddyAvailability

    constructor(genbandContactModule: GenbandContactModule, buddies: Buddies) {
        this.buddyFilterType = BuddyAvailability.All
        this.genbandContactModule = genbandContactModule
        this.buddies = buddies
        genbandContactModule.attachWeakObserver(this)
    }

    override fun getErrorDataString() = R.string.tFriendsEmpty

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        super.attachWeakListener(iExtraFilterableDataProviderListener)
        mIFriendsDataProviderListenerListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        super.detachWeakListener(iExtraFilterableDataProviderListener)
        mIFriendsDataProviderListenerListener = null
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        // The index is cleared first so that positions restart at 0 and letters from the previous
        // load are not kept.
        clearIndexerContent()
        // A null list from the module becomes an empty list, so the index stays empty.
        val friendList = genbandContactModule.getFriendList(buddyFilterType) ?: arrayListOf()
        friendList.forEach { calculateAlphabetIndexer(it) }
        return friendList
    }

    /**
     * For the names "anna", "Alex" and "bob", the strings become ["A","B"] and the positions
     * [0,2]. The counter advances for every item, but a letter is recorded only on its first
     * appearance.
     */
    private fun calculateAlphabetIndexer(x: IPersonListItem?) {
        val letter = x?.displayName?.firstOrNull()?.uppercaseChar().toString()
        if (!(alphabetStrings?.contains(letter))!!) {
            alphabetStrings!!.add(letter)
            alphabetPositions?.add(counterSelectionsPosition)
        }
        ++counterSelectionsPosition
    }

    /**
     * A fresh FilterQueryMatcher is built for each entry, and the entry's first and last name are
     * tested against it.
     */
    override fun provideFilteredDataSet(fullDataSet: MutableList<IPersonListItem>, query: String): List<IPersonListItem> {
        return fullDataSet.filter {
            FilterQueryMatcher(query).isMatch(*arrayOf(it.firstName, it.lastName))
        }.toList()
    }

    override fun filterDataProvider(query: CharSequence?) {
        filterData(query!!)
    }

    /**
     * The new filter is stored before refilter, so the next full fetch uses it.
     */
    override fun filterDataProvider(subFilter: BuddyAvailability?) {
        buddyFilterType = subFilter!!
        refilter()
    }

    /**
     * childPosition indexes the currently displayed, filtered data, and parentInt is ignored. An
     * item that is not a Genband friend, or one with no key, yields "".
     */
    override fun makeKeyForSendIm(parentInt: Int, childPosition: Int): String {
        val mFriend = mDisplayedData[childPosition]
        return FriendUtils.getFriendKey(mFriend as? GenbandFriendDataObject) ?: ""
    }

    /**
     * The result depends only on the SIP account, not on the contact: it must exist, be Registered
     * and have IsIMPresence enabled.
     */
    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean {
        val account = BriaGraph.accounts.getAccount(AccountsFilter.SIP)
        return account != null
                && (account.getState() == ERegistrationState.Registered
                && account.getBool(EAccountSetting.IsIMPresence))
    }

    override fun onFriendListUpdated() {
        refilter()
    }

    /**
     * This finds the displayed item with the same unique identifier and reports its displayed
     * index under parent 0. If the item is not displayed or no listener is set, nothing happens.
     */
    override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?) {
        mDisplayedData.firstOrNull { item ->
            item.uniqueIdentifier == (genbandFriendDataObject?.uniqueIdentifier ?: false)
        }?.let {
            mIFriendsDataProviderListenerListener?.updatedItem(0, mDisplayedData.indexOf(it))
        }
    }

    override fun getAlphabetPositions(): java.util.ArrayList<Int>? {
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String>? {
        return alphabetStrings.toTypedArray()
    }

    /**
     * SIP contacts are removed from buddies by their new key, and other types are deleted from the
     * address book through the module. Items that are not Genband friends are left alone.
     */
    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {
        val mFriend = mDisplayedData[childPosition]
        if(mFriend is GenbandFriendDataObject) {
            when (mFriend?.getType()) {
                GenbandFriendDataObject.ContactType.eSip -> {
                    buddies.getBuddyByNewKey(mFriend?.getUniqueIdentifier())?.let { buddy -> buddies.removeBuddy(buddy) }
                }
                else -> { genbandContactModule?.deleteAddrBookEntry((mFriend as GenbandFriendDataObject)) }
            }
        }
    }

    private fun clearIndexerContent() {
        alphabetStrings?.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0
    }

    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean = true


    /**
     * Directory updates do not affect the friend list.
     */
    override fun onDirectoryContactListUpdated() {
        // nothing to do
    }
}
