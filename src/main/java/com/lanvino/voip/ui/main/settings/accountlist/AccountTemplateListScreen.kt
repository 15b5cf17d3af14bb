/*
 * Shows a searchable list of account templates and turns a tap on one into a request to create an
 * account from it. The adapter reads rows from the presenter's settings and data provider, and it
 * redraws only when the presenter sends a LIST_RELOADED event. The screen subscribes to the
 * presenter only while it is resumed. Search text goes straight into the presenter's filter, and
 * the search view's state is saved into the state bundle and restored on creation. A verified
 * selection becomes a bundle in "create" mode with the template name, which is either published as
 * a result or passed on to the account details screen.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.os.Bundle
import android.view.MenuItem

import androidx.annotation.MainThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.adapters.AccountTemplateListAdapter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.account_template_list_screen_p)
@Menu(R.menu.account_template_list_menu)
class AccountTemplateListScreen : AbstractScreen<AccountTemplateListPresenter>() {

    // List
    @InjectView(R.id.account_templates_list)
    private lateinit var mList: RecyclerView
    private lateinit var mAdapter: AccountTemplateListAdapter

    // Search View
    @InjectView(R.id.account_template_list_screen_search_view)
    private lateinit var mSearchView: CustomSearchView

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // adapter
        mAdapter = AccountTemplateListAdapter(presenter.settings)
        mAdapter.setDataProvider(presenter.dataProvider)
        mAdapter.setOnItemClickListener(mRecyclerItemClickListener)

        // list
        mList.layoutManager = PatchedLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mList.adapter = mAdapter

        // search view
        initSearchView(savedInstanceState?.getBundle(SEARCH_VIEW_STATE))
    }

    @MainThread
    override fun onResume() {
        super.onResume()
        // This call is paired with unsubscribe in onPause, so presenter events reach this screen
        // only while it is resumed.
        presenter.subscribe(this)
    }

    @MainThread
    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        presenter.unsubscribe()
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putBundle(SEARCH_VIEW_STATE, mSearchView.saveState())
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // The search view is closed and its handler dropped only when the screen is finishing. A
        // screen that is stopped but kept keeps its search view and handler.
        if (finishing) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
    }

    override fun onPresenterEvent(which: PresenterEvent) {
        // The event type is cast to the presenter's Events. A type of any other class would throw
        // ClassCastException here.
        when (which.type as AccountTemplateListPresenter.Events) {
            AccountTemplateListPresenter.Events.ITSP_LOADING_FAILED -> toastLong(R.string.tAccTemplates_ITSPFailed)
            is AccountTemplateListPresenter.Events.LIST_RELOADED -> mAdapter.notifyDataChanged()
        }
    }

    override fun getPresenterClass(): Class<out AccountTemplateListPresenter> {
        return AccountTemplateListPresenter::class.java
    }

    override fun getTitle(): String {
        return getString(R.string.tAccountTypes)
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.account_template_list_menu_search) {
            mSearchView.open(true)
            return true
        } else {
            return super.onMenuItemClick(menuItem)
        }
    }

    private fun initSearchView(stateBundle: Bundle?) {
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {
            }

            override fun onClosed() {
            }

            override fun onClear() {
            }

            // Each search string goes straight to the presenter's filter. The search interval is
            // set to 0 below.
            override fun searchFor(searchString: String) {
                presenter.filterBy(searchString)
            }
        })
        mSearchView.setDelayedSearchInterval(0)
        // The retry count and the filter are reset on every creation, before the saved search
        // state is restored.
        presenter.resetRetryCount()
        presenter.resetFilter()
        mSearchView.restoreState(stateBundle)
    }

    private val mRecyclerItemClickListener = OnRecyclerItemClickListener { _, position ->
        val result = presenter.verifySelection(position)
        when (result) {
            is AccountTemplateListPresenter.VerifySelectionResult.Verified -> {
                val bundle = Bundle().apply {
                    putString("mode", "create")
                    putString("template", result.template.name)
                }
                
                // When a caller is waiting for a result, the bundle goes back to it. Otherwise the
                // coordinator opens the account details screen with the same bundle. In both cases
                // an enclosing dialog is then dismissed.
                if (shouldPublishResult()) {
                    publishResult(bundle)
                } else {
                    mCoordinator.flow(bundle).goTo(EScreenList.ACCOUNT_DETAILS)
                }

                if (isInsideDialog) dismissScreenHolderDialog()
            }
            is AccountTemplateListPresenter.VerifySelectionResult.Error -> {
                toastLong(result.text)
            }
        }
    }

    companion object
    {
        // This is the key under which the search view's state is nested in the saved state bundle.
        private const val SEARCH_VIEW_STATE = "SEARCH_VIEW_STATE"
    }
}
