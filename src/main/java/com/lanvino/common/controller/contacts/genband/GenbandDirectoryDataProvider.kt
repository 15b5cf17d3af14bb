/*
 * Exposes the Genband contact module's directory search results to the UI as a filterable list. A
 * search starts when startRemoteProcess passes the query text to the module. When the module
 * reports a directory update through the observer callback, refilter reloads the shown list. Both
 * the full and the filtered data set are the module's current directory list as it stands, so
 * local text filtering changes nothing. Clearing or stopping a search empties the module's
 * directory collection, and the friend, presence, indexer and IM hooks do nothing or return fixed
 * values.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson

class GenbandDirectoryDataProvider(
    val genbandContactModule: GenbandContactModule
) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>, IGenbandContactModuleObserver, IRemotePerson {

    /**
     * Registering at construction makes sure onDirectoryContactListUpdated reaches this provider
     * from the start.
     */
    init {
        genbandContactModule.attachWeakObserver(this)
    }

    override fun getErrorDataString() = R.string.tNoResults

    /**
     * The V2 variants only forward to the base class's weak-listener registration and keep no
     * reference of their own.
     */
    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        super.attachWeakListener(iExtraFilterableDataProviderListener)
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        super.detachWeakListener(iExtraFilterableDataProviderListener)
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        return genbandContactModule.getGenbandDirectoryList()!!
    }

    /**
     * The query is not applied here; the search text reaches the module only through
     * startRemoteProcess.
     */
    override fun provideFilteredDataSet(fullDataSet: MutableList<IPersonListItem>, query: String): List<IPersonListItem> {
        return genbandContactModule.getGenbandDirectoryList()!!
    }

    override fun filterDataProvider(query: CharSequence) {}

    override fun isDataLoading(): Boolean {
        return genbandContactModule.isDirectoryDataLoading
    }

    override fun onFriendListUpdated() {
        // nothing to do
    }

    override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?) {
        // nothing to do
    }

    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {
        // nothing to do
    }

    /**
     * New directory results from the module are pulled back in through refilter.
     */
    override fun onDirectoryContactListUpdated() {
        refilter()
    }

    /**
     * No alphabet index is built for directory results.
     */
    override fun getAlphabetPositions(): java.util.ArrayList<Int>? {
        return null
    }

    override fun getAlphabetStrings(): Array<String>? {
        return null
    }

    override fun filterDataProvider(subFilter: BuddyAvailability?) {
        // nothing to do
    }

    /**
     * IM is never offered for directory entries, and the key returned below is empty.
     */
    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean {
        return false
    }

    override fun makeKeyForSendIm(parentPosition: Int, childPosition: Int): String {
        return ""
    }


    /**
     * IRemotePerson Methods
     */
    override fun clearAllSearchData() {
        // This does the same as stopRemoteProcess.
        genbandContactModule.clearDirectoryCollection()
    }

    /**
     * @param query the query to search the dir.
     */
    override fun startRemoteProcess(query: CharSequence) {
        // The CharSequence is turned into a String and stored in the module as the directory
        // search string.
        genbandContactModule.setDirectorySearchString(query.toString())
    }

    override fun stopRemoteProcess() {
        genbandContactModule.clearDirectoryCollection()
    }

    /**
     * This reports true even though removeActiveItem does nothing here.
     */
    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean = true
}
