/*
 * Supplies the buddy rows for a filterable contact list. provideFullDataSet takes all buddies,
 * drops team members, applies the availability filter and sorts with the comparator, building an
 * alphabet index along the way. provideFilteredDataSet then narrows that list by a text query. A
 * weakly attached observer on Buddies keeps the display current: it refilters on list updates and
 * sends single-row updates or removals to the one extra listener set through attachWeakListenerV2.
 * Row actions look up the item by childPosition and ignore parentPosition.
 */
package com.lanvino.common.controller.contacts.buddy.providers

import com.lanvino.common.R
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
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.Log
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class BuddyDataProvider(
    private val buddies: Buddies,
    private val sipBuddyAccounts: SipBuddyAccounts,
    private val buddyComparator: BuddyComparator,
    private val teams: TeamsModule,
    private val accounts: IAccounts
) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem> {

    private val TAG = "BuddyDataProvider"

    /**
     * Read in provideFullDataSet; assigning it directly does not refilter, while
     * filterDataProvider(BuddyAvailability) does.
     */
    var buddyFilterType: BuddyAvailability = BuddyAvailability.All

    /**
     * Kept in step with alphabetPositions: entry k of each holds a letter and the list position
     * where that letter first appears.
     */
    private val alphabetStrings = arrayListOf<String>()
    private var alphabetPositions: ArrayList<Int>? = ArrayList(20)
    /**
     * Position that the next item passed to calculateAlphabetIndexer will occupy in the sorted
     * list.
     */
    private var counterSelectionsPosition = 0
    private var mIBuddyDataProviderListener: IExtraFilterableDataProviderListener? = null

    /**
     * Held in a field so the weakly attached observer stays reachable for as long as this provider
     * lives.
     */
    private val mBuddyObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            refilter()
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            try {
                var i = 0
                // Finds the buddy's row by uniqueIdentifier and reports only that row as changed,
                // using group 0 because the list is flat.
                for (item: IPersonListItem in mDisplayedData) {
                    if (buddy.uniqueIdentifier.equals(item.uniqueIdentifier)) {
                        mIBuddyDataProviderListener?.updatedItem(0, i)
                        break
                    }
                    i++
                }
                // Under the Online filter a presence change can add or drop this buddy, so the
                // whole set is rebuilt.
                if (buddyFilterType == BuddyAvailability.Online)
                    refilter()
            } catch (e: Exception) {
                Log.e(TAG)
            }
        }

        override fun onBuddyRemoved(buddy: Buddy) {
            try {
                var i = 0
                // Removes the row in place without refiltering, so the alphabet index built
                // earlier is not recalculated.
                val iterator: MutableIterator<IPersonListItem> = mDisplayedData.iterator() as MutableIterator<IPersonListItem>
                while (iterator.hasNext()) {
                    val b = iterator.next()
                    if (buddy.uniqueIdentifier.equals(b.uniqueIdentifier)) {
                        iterator.remove()
                        mIBuddyDataProviderListener?.removedItem(0, i)
                        break
                    }
                    i++
                }
            } catch (e: Exception) {
                Log.e(TAG)
            }
        }

    }

    init {
        buddies.observable.attachWeakObserver(mBuddyObserver)
    }

    override fun getErrorDataString(): Int {
        return R.string.tBuddiesEmpty
    }

    override fun provideFullDataSet(): MutableList<IPersonListItem> {
        // The indexer must be reset here because calculateAlphabetIndexer appends in the order
        // items reach the map step. That step runs after sorting, so sorted names Alice, Amy, Bob
        // give strings [A, B] and positions [0, 2].
        clearIndexerContent()
        return buddies.allBuddies
            .filterNot { teams.isBuddyFromTeam(it) }
            .filter { buddyFilterType.accept(it) }
            .sortedWith(buddyComparator)
            .map { calculateAlphabetIndexer(it); it }
            .toMutableList()
    }

    // Records the first list position of each upper-cased initial letter.
    fun calculateAlphabetIndexer(x: IPersonListItem?) {
        // A null item or null name yields the four-character string "null" as its letter, which is
        // then indexed like any other.
        val firstLetter: Char? = x?.displayName?.get(0)?.uppercaseChar()
        val strFirstLetter = firstLetter.toString()
        if (!alphabetStrings.contains(strFirstLetter)) {
            alphabetStrings.add(strFirstLetter)
            alphabetPositions?.add(counterSelectionsPosition)
        }
        counterSelectionsPosition++
    }

    override fun provideFilteredDataSet(
        fullDataSet: MutableList<IPersonListItem>,
        query: String
    ): MutableList<IPersonListItem> {
        // Every item is cast to Buddy and kept if the query matches its first name, last name or
        // IM address.
        val queryMatcher = FilterQueryMatcher(query)
        val result = fullDataSet.filter {
            queryMatcher.isMatch(
                (it as Buddy).firstName,
                it.lastName,
                it.imAddress
            )
        }
        return result.toMutableList()
    }

    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {
        try {
            if (itemsCount >= childPosition) {
                (getItemAt(childPosition) as? Buddy)?.let { buddy ->
                    if (buddy is SipBuddy) {
                        // SIP contacts are deleted through the contacts API on the io scheduler,
                        // and errors are only logged. Other buddies are removed directly from
                        // Buddies.
                        BriaGraph.contactsApi.removeContact(buddy.contactId)
                            .subscribeOn(Schedulers.io())
                            .subscribeBy(onError = { t -> Log.e(TAG, "ContactsApi error", t) })

                    } else {
                        buddies.removeBuddy(buddy)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        // The same object is registered with the base class as a plain listener and kept here for
        // row-level callbacks. Only one is kept, so a second attach replaces the first.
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
        buddyFilterType = buddyAvailability
        refilter()
    }

    override fun makeKeyForSendIm(parentPosition: Int, childPosition: Int): String {
        // Returns an empty string when there is no item at that position.
        val buddy = getItemAt(childPosition) as IPersonListItem?
        return buddy?.uniqueIdentifier ?: ""
    }

    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean {
        // XMPP buddies can always receive an IM. SIP buddies can only when a registered account
        // exists for their server, any other type throws, and a missing item gives false.
        return (getItemAt(childPosition) as IPersonListItem?)
            ?.let { buddy ->
                when (buddy) {
                    is XmppBuddy -> true
                    is SipBuddy -> sipBuddyAccounts.findRegisteredAccountForServer(buddy.key.server).hasValue
                    else -> throw RuntimeException("Unexpected buddy type")
                }
            } ?: false
    }


    override fun getAlphabetPositions(): java.util.ArrayList<Int>? {
        // Returns the internal list itself, so callers see it change on the next full rebuild.
        return alphabetPositions
    }

    override fun getAlphabetStrings(): Array<String?> {
        return alphabetStrings.toTypedArray<String?>()
    }

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions?.clear()
        counterSelectionsPosition = 0
    }

    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean {
        // An XMPP buddy can be deleted only when its account is found and registered. Other
        // buddies always can, and a missing item cannot.
        return getItemAt(childPosition)
            ?.let { buddy ->
                if (buddy is XmppBuddy) {
                    val account = accounts.getAccount(buddy.key.accountIdentifier) ?: return false
                    account.state == ERegistrationState.Registered
                } else {
                    true
                }
            } ?: false
    }
}
