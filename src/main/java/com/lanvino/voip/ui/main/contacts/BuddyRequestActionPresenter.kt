/*
 * Reads a buddy request from the screen's bundle, builds a fixed three-item answer list that a
 * list view reads through requestActionDataProvider, and passes the chosen answer on to the shared
 * buddy requests. setConfiguration should run before initData so the title event can carry the
 * request's first name. handleRequestResponse takes the request as an argument, so the caller
 * decides which request is answered; a null request is only logged.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.Log
import com.lanvino.voip.R

/**
 * The answers to one buddy request (accept, decline, ignore), shown as a list in a dialog. The
 * request comes in the screen's bundle under [KEY_REQUEST], as the buddy tab puts it.
 */
class BuddyRequestActionPresenter : AbstractPresenter() {

    /**
     * UPDATE_TITLE carries the request's first name as its event data.
     */
    enum class Events : IPresenterEventTypeEnum {
        UPDATE_TITLE
    }

    var buddyRequest: BuddyRequest? = null
        private set

    /**
     * Filled only by initData; emptied by initData or by the provider's clean.
     */
    private val mItems = ArrayList<IconizedListItem>()

    /**
     * The provider reads mItems live with no copy, so getItemAt throws for any position outside
     * 0..2 after initData, and for every position after clean.
     */
    val requestActionDataProvider: ISimpleDataProvider<IconizedListItem> = object : ISimpleDataProvider<IconizedListItem> {
        override fun getItemsCount(): Int = mItems.size

        override fun getItemAt(position: Int): IconizedListItem = mItems[position]

        override fun clean() = mItems.clear()
    }

    /**
     * Looked up in the graph on each access, not held by the presenter.
     */
    private val buddyRequests: BuddyRequests
        get() = BriaGraph.buddyRequests

    fun setConfiguration(bundle: Bundle?) {
        val request = bundle?.getSerializable(KEY_REQUEST)
        // A value of another type is logged and ignored, keeping any earlier request; a null
        // bundle or a missing key leaves the field unchanged without a log.
        if (request is BuddyRequest) {
            buddyRequest = request
        } else if (request != null) {
            Log.w(TAG, "Not a buddy request: $request")
        }
    }

    /**
     * Fills the list with the three answers and tells the screen whose request it is.
     */
    fun initData() {
        mItems.clear()
        // Each item carries the response type it stands for; Block is labelled Decline.
        mItems.add(IconizedListItem(IBuddyRequest.EXmppResponseType.Accept, getString(R.string.tAccept), 0, null))
        mItems.add(IconizedListItem(IBuddyRequest.EXmppResponseType.Block, getString(R.string.tDecline), 0, null))
        mItems.add(IconizedListItem(IBuddyRequest.EXmppResponseType.Ignore, getString(R.string.tIgnore), 0, null))
        // With no request set, no title event is fired.
        buddyRequest?.let { firePresenterEvent(Events.UPDATE_TITLE, it.firstName) }
    }

    fun handleRequestResponse(request: BuddyRequest?, response: IBuddyRequest.EXmppResponseType) {
        if (request == null) {
            Log.w(TAG, "No buddy request to answer with $response")
            return
        }
        buddyRequests.handleXmppResponse(request, response)
    }

    companion object {
        private const val TAG = "BuddyRequestActionPresenter"
        /**
         * The bundle key shared with the code that opens this dialog; both sides must use the same
         * string.
         */
        const val KEY_REQUEST = "REQUEST_BUDDY_ID"
    }
}
