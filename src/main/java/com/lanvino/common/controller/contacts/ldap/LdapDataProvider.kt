/*
 * Adapts an LDAP directory module into a filterable list of people for the UI. A query goes from
 * filterDataProvider into startRemoteProcess. That either refilters the cached list or passes a
 * search string to the module. When the module reports a new directory list,
 * onDirectoryListUpdated runs refilter, and both data-set methods return the module's current
 * ldapList. If the module is null, most calls do nothing or return empty lists, but isDataLoading
 * and the error-string lookup throw NullPointerException.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IRemotePerson
import com.lanvino.common.util.Log

class LdapDataProvider(
    val ldapModule: LdapModule?,
    val settings: Settings
) : AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem>, ILdapModuleObserver, IRemotePerson {

    private val TAG = "LdapDataProvider"

    /**
     * Registering at construction means directory updates reach onDirectoryListUpdated with no
     * separate setup call.
     */
    init {
        // Subscribe as LDAP module observer.
        ldapModule?.attachWeakObserver(this)
    }

    override fun getErrorDataString(): Int? {
        return errorDataStringFromModule()
    }

    override fun onDirectoryListUpdated() {
        refilter()
    }

    override fun attachWeakListenerV2(listener: IExtraFilterableDataProviderListener) {
        // The cast needs the listener to also implement DataProviderListener; any other listener
        // fails here with ClassCastException.
        super.attachWeakListener(listener as IFilterableDataProvider.DataProviderListener)
    }

    override fun detachWeakListenerV2(listener: IExtraFilterableDataProviderListener) {
        super.detachWeakListener(listener as IFilterableDataProvider.DataProviderListener)
    }

    override fun filterDataProvider(query: CharSequence) {
        startRemoteProcess(query)
    }

    override fun filterDataProvider(subFilter: BuddyAvailability?) {
        // do nothing
    }

    override fun getAlphabetPositions(): ArrayList<Int>? {
        return null
    }

    override fun getAlphabetStrings(): Array<String>? {
        return null
    }

    override fun provideFullDataSet(): List<IPersonListItem> {
        return ldapModule?.ldapList ?: emptyList()
    }

    /**
     * Filtering is left to the remote search, so fullDataSet and query are ignored and the
     * module's latest list is returned unchanged.
     */
    override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem>, query: String): List<IPersonListItem> {
        // Return the list as result of remote search.
        return ldapModule?.ldapList ?: emptyList()
    }

    override fun isDataLoading(): Boolean {
        return ldapModule?.isDataLoading ?: throw NullPointerException()
    }

    override fun makeKeyForSendIm(parentPosition: Int, childPosition: Int): String {
        return ""
    }

    override fun clearAllSearchData() {
        ldapModule?.clearAllCollections()
    }

    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {}

    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean {
        return false
    }

    override fun startRemoteProcess(query: CharSequence) {
        // Step 1. Check LDAP filter state. If filters empty or all disabled, directory list should not be
        // requested/displayed in UI.
        val filtersList = ldapModule?.ldapFilterList
        // With filters a and b both false in settings, the filtered list is empty and the search
        // is cleared. An empty filter list does the same. A null filter list compares null to
        // true, gives false, and the search proceeds.
        if (filtersList?.filter { settings.getBool(it) }?.isEmpty() == true) {
            Log.i(TAG, "all filters are disabled, so not request for ldap data")
            clearAllSearchData()
            return
        }

        // Step 2. Connect to directory.
        ldapModule?.connect()

        // Step 3. If the query was already searched and data is displayed, filter cached collection.
        val lastSearchedQuery = ldapModule?.lastSearchedQuery()
        // Repeating the last query while results are shown refilters the cached list locally
        // instead of sending a new directory request.
        if (query.toString() == lastSearchedQuery && mDisplayedData.isNotEmpty()) {
            // Prepare and filter list to return it to UI.
            filterData(query)
            // Set loading state to false to update UI.
            ldapModule?.isDataLoading = false
        } else {
            // Step 4. Send request to LDAP directory.
            if (query.isNullOrEmpty()) {
                // A null or empty query becomes the wildcard, so the whole directory is requested.
                ldapModule?.setDirectorySearchString("*")
            } else {
                ldapModule?.setDirectorySearchString(query.toString())
            }
        }
    }

    override fun stopRemoteProcess() {
        // Disconnect from LDAP.
        ldapModule?.disconnect()
    }

    fun errorDataStringFromModule(): Int {
        // Throws NullPointerException when no module was supplied.
        return ldapModule!!.errorDataString
    }

}
