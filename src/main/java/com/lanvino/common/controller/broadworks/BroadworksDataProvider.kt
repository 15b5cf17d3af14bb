/*
 * Adapts the contact list held by a BroadworksModule into a filterable list data provider with an
 * alphabet index. Each full data load resets the index and walks every item, recording the first
 * position of each initial letter. Filtering keeps the items whose first and last name satisfy the
 * query matcher. Contact-list updates from the module trigger a refilter. A remote search either
 * filters what is already displayed or asks the module to start a directory search.
 */
package com.lanvino.common.controller.broadworks

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson

class BroadworksDataProvider (val broadworksModule:BroadworksModule) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>, IBroadworksObserver, IRemotePerson {

    private var mIBuddyDataProviderListenerListener : IExtraFilterableDataProviderListener? = null

    /**
     * Running item position during an index pass, reset to zero together with the letter lists.
     */
    private var counterSelectionsPosition = 0

    private val alphabetStrings = ArrayList<String>()

    /**
     * Parallel to alphabetStrings: entry i is the position of the first item whose initial is
     * alphabetStrings[i].
     */
    private val alphabetPositions = ArrayList<Int>(20)

    init {
        broadworksModule.attachWeakObserver(this)
    }

    override fun getAlphabetPositions() = alphabetPositions

    override fun getAlphabetStrings() = alphabetStrings.toTypedArray()

    private fun clearIndexerContent() {
        alphabetStrings.clear()
        alphabetPositions.clear()
        counterSelectionsPosition = 0
    }

    override protected fun provideFullDataSet(): List<IPersonListItem> {
        // Reset first so that repeated loads rebuild the index rather than appending to stale
        // letters and positions.
        clearIndexerContent()
        val temp = broadworksModule.fullData

        temp.forEach { calculateAlphabetIndexer(it)}
        return temp
    }

    /**
     * Every item advances the counter, but only the first item with a given initial records a
     * position; for example, Anna, Alex, Bob gives letters A, B at positions 0, 2.
     */
    fun calculateAlphabetIndexer(x: IPersonListItem?) {
        // Items without a usable display name are grouped under "null"
        val name = x?.displayName?.firstOrNull()?.uppercaseChar().toString()

        if(!alphabetStrings.contains(name)) {
            alphabetStrings.add(name)
            alphabetPositions.add(counterSelectionsPosition)
        }

        counterSelectionsPosition++
    }

    override protected fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): List<IPersonListItem> {
        val matcher = FilterQueryMatcher(query)
        val filtered = ArrayList<IPersonListItem>()
        fullDataSet.forEach {
            if (matcher.isMatch(*arrayOf(it.firstName, it.lastName))) {
                filtered.add(it)
            }
        }
        return filtered.toMutableList()
    }

    override fun onBWContactListUpdated() {
        refilter()
    }

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener ) {
        attachWeakListener(iExtraFilterableDataProviderListener)
        // Only the most recent listener is kept here, and detaching any listener clears it.
        mIBuddyDataProviderListenerListener = iExtraFilterableDataProviderListener
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener ) {
        detachWeakListener(iExtraFilterableDataProviderListener)
        mIBuddyDataProviderListenerListener = null
    }

    override fun isDataLoading(): Boolean {
        return false
    }

    override fun getErrorDataString(): Int {
        return R.string.tNoResults
    }

    override fun clearAllSearchData() {
    }

    override fun startRemoteProcess(query: CharSequence) {
        // When items are already shown, the query is filtered locally; when none are, the module
        // is asked to start a directory search instead.
        if(mDisplayedData.isNotEmpty())
            filterDataProvider(query)
        else broadworksModule.startDirectorySearch()
    }

    override fun stopRemoteProcess() {
        broadworksModule.stopDirectorySearch()
    }

    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(buddyAvailability: BuddyAvailability) {
    }

    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {
    }

    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun makeKeyForSendIm(parentPosition: Int, childPosition: Int): String {
        // Only childPosition selects the item, and a missing item yields an empty key.
        val item = getItemAt(childPosition) as IPersonListItem?
        return item?.uniqueIdentifier ?: ""
    }
}
