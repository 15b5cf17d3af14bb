/*
 * Presents the pending buddy requests as a filterable list for the contact screens. It subscribes
 * to the request count when built and refilters on each emission, so the list follows every add,
 * answer or removal in BuddyRequests. The full data set is a fresh copy of the pending requests
 * each time. Filtering matches the query against the given name, the address and the account
 * nickname. Deleting an item answers it with Ignore, and the resulting count change triggers the
 * next refilter. Instant messaging, alphabet sections and availability filtering do not apply to
 * requests.
 */
package com.lanvino.common.controller.contacts.buddy.providers

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.FilterQueryMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import io.reactivex.disposables.Disposable

/**
 * The pending buddy requests as a list, refiltered whenever a request arrives or is answered.
 * Removing an item ignores that request.
 */
class BuddyRequestDataProvider(private val buddyRequests: BuddyRequests) :
    AbstractFilterableListDataProvider<IPersonListItem>(), IContactActionDataProvider<IPersonListItem> {

    /**
     * The count subject replays its current value, so this refilters as soon as it subscribes.
     * Errors are swallowed, and the field holds the subscription for the provider's lifetime.
     */
    @Suppress("unused")
    private val mCountDisposable: Disposable = buddyRequests.requestCountObservable
        .subscribe({ refilter() }, {})

    override fun getErrorDataString(): Int {
        return R.string.tBuddiesEmpty
    }

    /**
     * buddyRequestsList already returns a copy, oldest first; that copy is turned into a mutable
     * list here.
     */
    override fun provideFullDataSet(): MutableList<IPersonListItem> =
        buddyRequests.buddyRequestsList.toMutableList()

    override fun provideFilteredDataSet(
        fullDataSet: MutableList<IPersonListItem>,
        query: String
    ): MutableList<IPersonListItem> {
        val queryMatcher = FilterQueryMatcher(query)
        return fullDataSet.filter {
            // The full data set holds only BuddyRequest items, as provideFullDataSet builds it. A
            // missing display name is matched as an empty string.
            val request = it as BuddyRequest
            queryMatcher.isMatch(request.displayName ?: "", request.uri, request.accountNickname)
        }.toMutableList()
    }

    override fun removeActiveItem(parentPosition: Int, childPosition: Int) {
        (getItemAt(childPosition) as? BuddyRequest)?.let {
            buddyRequests.handleXmppResponse(it, com.lanvino.common.controller.contacts.buddy.IBuddyRequest.EXmppResponseType.Ignore)
        }
    }

    override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        // The V2 listener is cast to the older listener type; a listener that does not implement
        // it throws ClassCastException.
        attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
    }

    override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
        detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
    }

    override fun filterDataProvider(query: CharSequence) {
        filterData(query)
    }

    override fun filterDataProvider(buddyAvailability: BuddyAvailability) {
        // Requests have no availability, so this only reruns the current filter.
        refilter()
    }

    /**
     * Requests cannot be messaged: there is no key, and IM is reported as unavailable.
     */
    override fun makeKeyForSendIm(parentPosition: Int, childPosition: Int): String = ""

    override fun checkIMAvailableForContact(parentPosition: Int, childPosition: Int): Boolean = false

    override fun getAlphabetPositions(): java.util.ArrayList<Int>? = null

    override fun getAlphabetStrings(): Array<String?> = arrayOf()

    override fun canDeleteActiveItem(parentPosition: Int, childPosition: Int): Boolean = true
}
