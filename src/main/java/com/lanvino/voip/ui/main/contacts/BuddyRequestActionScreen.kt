/*
 * Shows a dialog listing the responses to an incoming buddy request, with the request's display
 * name as its title. onCreate subscribes to the presenter, passes it the bundle, loads its data,
 * builds the list from the presenter's data provider, and then loads the localized action labels.
 * A tap compares the tapped item's name with those labels and sends the presenter's buddyRequest
 * with the matching response type. The dialog then closes. The UPDATE_TITLE event replaces the
 * title text, and the subscription lasts until onDestroy.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.buddy_request_action_layout)
class BuddyRequestActionScreen : AbstractScreen<BuddyRequestActionPresenter>(), OnRecyclerItemClickListener {
    @InjectView(R.id.dialog_screen_title)
    private var mTitleView: TextView? = null

    override fun getTitleView(): TextView? = mTitleView

    override fun getTitle(): String? {
        return mDisplayName
    }

    override fun getPresenterClass(): Class<out BuddyRequestActionPresenter> {
        return BuddyRequestActionPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events of other types are ignored. UPDATE_TITLE expects its data to be a String.
        if (event.type is BuddyRequestActionPresenter.Events) {
            when (event.type as BuddyRequestActionPresenter.Events) {
                BuddyRequestActionPresenter.Events.UPDATE_TITLE -> {
                    mDisplayName = event.data as String
                    mTitleView?.text = mDisplayName
                }
            }
        }
    }

    /**
     * This stays empty until UPDATE_TITLE arrives, so getTitle returns "" before then.
     */
    private var mDisplayName = ""

    /**
     * The three labels are assigned in initStringsValue and compared with item names in
     * onItemClick. Reading them before onCreate finishes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ACCEPT: String

    private lateinit var DECLINE: String

    private lateinit var IGNORE: String

    @InjectView(R.id.buddy_request_action_recycler)
    protected var mRecyclerView: RecyclerView? = null

    private var mAdapter: IconizedListAdapter? = null

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        presenter.unsubscribe()
    }

    private fun setupAdapter() {
        mAdapter = IconizedListAdapter()
        // The adapter shows whatever the presenter's data provider holds. onCreate builds it only
        // after initData has run.
        mAdapter!!.dataProvider = presenter.requestActionDataProvider
        mAdapter!!.showIcons = true
        mAdapter!!.setOnItemClickListener(this)
        mRecyclerView?.layoutManager = LinearLayoutManager(getActivity())
        mRecyclerView?.adapter = mAdapter
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        presenter.subscribe(this)
        // Subscribing first lets any UPDATE_TITLE that setConfiguration or initData emits reach
        // this screen.
        presenter.setConfiguration(bundle)
        presenter.initData()
        setupAdapter()
        initStringsValue()
    }

    override fun onItemClick(item: View?, index: Int) {
        // Items are matched by their visible localized name, not by their position. Decline sends
        // the Block response type.
        val name = (presenter.requestActionDataProvider.getItemAt(index) as IconizedListItem).name
        val buddyRequest = presenter.buddyRequest
        when (name) {
            // Accept
            ACCEPT -> {
                presenter.handleRequestResponse(buddyRequest, IBuddyRequest.EXmppResponseType.Accept)
            }
            // Decline
            DECLINE -> {
                presenter.handleRequestResponse(buddyRequest, IBuddyRequest.EXmppResponseType.Block)
            }
            // Ignore
            IGNORE -> {
                presenter.handleRequestResponse(buddyRequest, IBuddyRequest.EXmppResponseType.Ignore)
            }
        }
        // The dialog closes even when the name matches none of the three labels.
        dismissScreenHolderDialog()
    }

    fun initStringsValue() {
        ACCEPT = getString(R.string.tAccept)
        DECLINE = getString(R.string.tDecline)
        IGNORE = getString(R.string.tIgnore)
    }
}
