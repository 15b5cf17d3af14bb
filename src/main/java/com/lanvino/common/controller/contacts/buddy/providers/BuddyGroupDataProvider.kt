/*
 * Builds a two-level list from Buddies: buddies passing the current availability filter are
 * grouped under their XMPP vCard organization, under "Others" for XMPP buddies without one, and
 * under "Buddies" for any other kind. provideFullDataSet builds the groups, orders each group's
 * members with buddyComparator and the groups by title, and the base class keeps the shown result
 * in mDisplayedData. Row actions take a parent and child position, find the item through
 * getChildItem, and resolve its identifier in Buddies. A Buddies observer, attached at
 * construction, edits single rows of the shown list in place and informs the one extra listener
 * set by attachWeakListenerV2.
 */
package com.lanvino.common.controller.contacts.buddy.providers

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.BuddyGroupItem
import com.lanvino.common.uireusable.datatypes.BuddyGroupList
import com.lanvino.common.util.Log

class BuddyGroupDataProvider(
    private val buddies: Buddies,
    private val sipBuddyAccounts: SipBuddyAccounts,
    private val buddyComparator: BuddyComparator,
    private val accounts: IAccounts,
) : AbstractFilterableListDataProvider<BuddyGroupList>(), IContactActionDataProvider<BuddyGroupList> {

    private val TAG = "BuddyGroupDataProvider"

    /**
     * Fixed group titles: CONST_BUDDIES holds every non-XMPP buddy, and CONST_OTHERS holds XMPP
     * buddies whose organization is null or empty.
     */
    private val CONST_BUDDIES = "Buddies"
    private val CONST_OTHERS = "Others"

    /**
     * Only one extra listener is kept, so attaching a second replaces the first. Row-level
     * removals and updates from the observer go only to this listener.
     */
    private var mIBuddyDataProviderListener: IExtraFilterableDataProviderListener? = null
    /**
     * Read by provideFullDataSet on every rebuild. Set it through
     * filterDataProvider(BuddyAvailability) so the list is refiltered as well.
     */
    var buddyFilterType: BuddyAvailability = BuddyAvailability.All

    val data: List<BuddyGroupList>
        get() = mDisplayedData

    /**
     * Matching is exact and case-sensitive, since String.equals is used. Returns -1 when no group
     * has the title.
     */
    fun findParentIndex(list: List<BuddyGroupList>, title: String): Int {
        return list.indexOfFirst { it.title.equals(title) }
    }

    fun findChildIndex(list: List<BuddyGroupList>, title: String, id: String): Int {
        // This takes the first group whose title matches the given text exactly. It returns -1
        // when no group matches.
        val parentItem = list.firstOrNull { it.title.equals(title) } ?: return -1
        // A group whose child list is null throws here. The observer's catch-all catches that
        // exception.
        val childItems = parentItem.childList!!
        // Returns -1 when the group does not contain the identifier.
        return childItems.indexOfFirst { it.uniqueIdentifier == id }
    }

    /**
     * Example: XMPP buddies with organization "Sales" and with none, plus one SIP buddy, give the
     * groups "Buddies", "Others" and "Sales" in that order. String ordering compares by character
     * code, so a title "sales" would sort after all three.
     */
    override fun provideFullDataSet(): List<BuddyGroupList> {
        val buddyGroupItems: ArrayList<BuddyGroupList> = ArrayList()
        val allBuddies = buddies.getAllBuddies()
        val gatherBuddies = allBuddies.filter { accept(buddyFilterType, it) }

        // Group buddies by vCard organization; non-XMPP buddies share one group
        for (buddy in gatherBuddies) {
            val organization = if (buddy is XmppBuddy){
                if (buddy.vCard.organization.isNullOrEmpty())
                    CONST_OTHERS
                else
                    buddy.vCard.organization!!
            }else
                CONST_BUDDIES

            // The group check and the insert in includeBuddyInGroup both compare titles with
            // case.
            if (containsOrgranization(buddyGroupItems, organization)) {
                // Adds the buddy to the existing group with this title. The return value is
                // ignored, and it is false in every case.
                includeBuddyInGroup(buddyGroupItems, buddy!!)
            } else {
                // The child list is an ArrayList, so includeBuddyInGroup can later cast it and add
                // to it.
                val childlist = arrayListOf(BuddyGroupItem(buddy!!.uniqueIdentifier))
                val item = BuddyGroupList(organization, childlist)
                buddyGroupItems.add(item)
            }
        }

        // Children hold only identifiers. Each group's identifiers are mapped back to Buddy
        // objects so buddyComparator can order them, then turned back into items.
        for (buddyGroupItem in buddyGroupItems) {
            val sortedList = buddyGroupItem.childList!!
                .map { buddies.getBuddyByNewKey(it.uniqueIdentifier) }
                .sortedWith(buddyComparator)
                .map { BuddyGroupItem(it!!.uniqueIdentifier) }
                .toList()
            buddyGroupItem.setChildList(sortedList)
        }

        // Groups are ordered by title after the members of each group have been sorted.
        return ArrayList(buddyGroupItems.sortedBy { it.title })
    }

    override fun provideFilteredDataSet(
        fullDataSet: List<BuddyGroupList>,
        query: String
    ): List<BuddyGroupList> {
        return listOf()
    }

    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {
        try {
            // Only the parent position is checked here. A bad child index is handled inside
            // getChildItem.
            if (itemsCount >= parentPosition) {
                val itemAt = getChildItem(parentPosition, childPosition);
                // The buddy is removed from Buddies itself, not only from this list. If no buddy
                // is stored under the identifier, nothing is removed.
                buddies.getBuddyByNewKey(itemAt!!.uniqueIdentifier)?.let { buddies.removeBuddy(it) }
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        // The cast throws ClassCastException unless the listener also implements
        // DataProviderListener. The base listener is attached before the extra one is stored.
        attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
        mIBuddyDataProviderListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
        // Clears the stored listener whichever listener is passed in.
        mIBuddyDataProviderListener = null
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(buddyAvailability: BuddyAvailability) {
        // The filter is set before refilter, so any rebuild it starts reads the new availability.
        buddyFilterType = buddyAvailability
        refilter()
    }

    override fun getAlphabetStrings(): Array<String> = arrayOf()


    override fun getErrorDataString(): Int = 0


    override fun getAlphabetPositions(): ArrayList<Int> = ArrayList()

    override fun makeKeyForSendIm(parentPosition: Int, childPosition: Int): String {
        // getChildItem returns null for a bad position, and the !! below then throws
        // NullPointerException.
        val itemAt = getChildItem(parentPosition, childPosition);
        return itemAt?.uniqueIdentifier!!
    }


    /**
     * Returns false for an unknown identifier and true for any XMPP buddy. A SIP buddy needs a
     * registered account for its server. Any other buddy type throws.
     */
    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean {
        val itemAt = getChildItem(parentPosition, childPosition)
        when (val buddy = buddies.getBuddyByNewKey(itemAt?.uniqueIdentifier!!)) {
            null -> return false
            is XmppBuddy -> return true
            is SipBuddy -> return sipBuddyAccounts.findRegisteredAccountForServer(buddy.key.server)
                .hasValue

            else -> throw RuntimeException("Unexpected buddy type")
        }
    }

    /**
     * Returns false for an unknown identifier. An XMPP buddy is deletable only while its account
     * exists and is in the Registered state. Every other buddy type is deletable.
     */
    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean {
        val itemAt = getChildItem(parentPosition, childPosition)
        when (val buddy = buddies.getBuddyByNewKey(itemAt?.uniqueIdentifier!!)) {
            null -> return false
            is XmppBuddy -> {
                val account = accounts.getAccount(buddy.key.accountIdentifier)
                return if (account != null) {
                    account.state === ERegistrationState.Registered
                } else {
                    false
                }
            }

            else -> return true
        }
    }

    /**
     * Scans groups in order and stops at the first case-sensitive title match. An empty list, or a
     * null organization, gives false.
     */
    private fun containsOrgranization(
        source: ArrayList<BuddyGroupList>,
        organization: String?
    ): Boolean {
        var contains = false
        val iter: MutableIterator<BuddyGroupList> = source.iterator()
        while (iter.hasNext()) {
            val buddyGroup = iter.next()
            if (buddyGroup.title.equals(organization)) {
                contains = true
                break
            } else {
                contains = false
            }
        }
        return contains
    }

    /**
     * Visits every group and recomputes the buddy's title on each pass. The item is appended to
     * each group with that title, unless an equal BuddyGroupItem is already there, so a duplicate
     * buddy is added once.
     */
    private fun includeBuddyInGroup(source: ArrayList<BuddyGroupList>, buddy: Buddy): Boolean {
        var contains = false
        val iter = source.iterator()
        while (iter.hasNext()) {
            val buddyGroup = iter.next()
            val organization = if (buddy is XmppBuddy){
                if (buddy.vCard.organization.isNullOrEmpty())
                    CONST_OTHERS
                else
                    buddy.vCard.organization!!
            }else
                CONST_BUDDIES
            if (buddyGroup.title.equals(organization)) {
                // The cast works because provideFullDataSet creates each child list with
                // arrayListOf.
                if(!buddyGroup.childList!!.contains(BuddyGroupItem(buddy.uniqueIdentifier))) (buddyGroup.childList!! as ArrayList<BuddyGroupItem>).add(BuddyGroupItem(buddy.uniqueIdentifier))
            } else {
                contains = false
            }
        }
        return contains
    }

    /**
     * Returns null when the child list is null, or when either index is out of range; the stack
     * trace is printed in that case. Only IndexOutOfBoundsException is caught, so a cast failure
     * still propagates.
     */
    fun getChildItem(parentPosition: Int, childPosition: Int): BuddyGroupItem? {
        var item: BuddyGroupItem? = null
        try {
            val buddyGroupList = getItemAt(parentPosition) as BuddyGroupList
            item = buddyGroupList.childList?.get(childPosition);
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
        return item
    }

    /**
     * This field holds the observer, so it lives as long as the provider does, whatever reference
     * the observable keeps. Property initializers and init blocks run in source order, so this
     * must stay above init, or a null would be attached.
     */
    private val mBuddyObserver: Buddies.IObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            refilter()
        }

        override fun onBuddyRemoved(buddy: Buddy) {
            try {
                var parentIndex = -1;
                var childIndex = -1;
                // The title is derived the same way as in provideFullDataSet. TextUtils.isEmpty
                // also treats null as empty, so the buddy is looked for in the group where it was
                // placed.
                parentIndex = findParentIndex(mDisplayedData, if (buddy is XmppBuddy){
                    if (TextUtils.isEmpty(buddy.vCard.organization))
                        CONST_OTHERS
                    else
                        buddy.vCard.organization!!
                }else
                    CONST_BUDDIES)
                childIndex = findChildIndex(mDisplayedData, if (buddy is XmppBuddy){
                    if (TextUtils.isEmpty(buddy.vCard.organization))
                        CONST_OTHERS
                    else
                        buddy.vCard.organization!!
                }else
                    CONST_BUDDIES, buddy.uniqueIdentifier)
                // The buddy leaves its group before the listener is told, and only when both the
                // group and the buddy inside it were found. Any exception is logged and swallowed.
                if (parentIndex >= 0 && childIndex >= 0) {
                    // Example: children [a, b, c] with b removed give childIndex 1 and the new
                    // list [a, c], then removedItem(parentIndex, 1) is sent. The group is kept
                    // even when its list becomes empty.
                    mDisplayedData[parentIndex].let { it.setChildList(it.childList!!.filterIndexed { i, _ -> i != childIndex }) }
                    mIBuddyDataProviderListener?.removedItem(parentIndex, childIndex)
                }
            } catch (e: Exception) {
                Log.e(TAG)
            }

        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            // Under any filter other than All, the whole list is rebuilt through refilter. Only
            // under All is the single row updated in place.
            if (buddyFilterType != BuddyAvailability.All) {
                refilter()
                return
            }
            try {
                var parentIndex = -1;
                var childIndex = -1;
                var count = 0
                val searchBy = if (buddy is XmppBuddy){
                    if (TextUtils.isEmpty(buddy.vCard.organization))
                        CONST_OTHERS
                    else
                        buddy.vCard.organization!!
                }else
                    CONST_BUDDIES
                for (list in mDisplayedData) {
                    if (list.title.equals(searchBy)) {
                        // A null child list makes the !! throw, and the catch below logs it. A
                        // buddy missing from its group gives -1, and then no update is sent.
                        childIndex = list.childList?.indexOfFirst { it.uniqueIdentifier == buddy.uniqueIdentifier}!!
                        parentIndex = count
                        break
                    }
                    count++
                }
                if (parentIndex >= 0 && childIndex >= 0) mIBuddyDataProviderListener?.updatedItem(parentIndex, childIndex)
            } catch (e: Exception) {
                Log.e(TAG)
            }
        }
    }

    init {
        // Registers the observer, so changes to Buddies reach this provider from the moment it is
        // built.
        buddies.observable.attachWeakObserver(mBuddyObserver)
    }
}
