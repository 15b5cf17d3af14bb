/*
 * Shows remote contacts in a fast-scroll recycler list filled from the presenter's data provider,
 * and sends user actions back to the presenter. onCreate builds the view helper, layout manager
 * and adapter, subscribes to the adapter's click streams, and then restores the scroll position
 * that onStop saved. Presenter events refresh the list, switch the multi-state view or open the
 * contact display screen. Search messages from the contact root screen start, stop or clear the
 * remote search and then pick the view state again. Each click first stores its descriptor in the
 * presenter, so the details screen or options menu acts on the item just tapped.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View

import androidx.annotation.MainThread

import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.adapters.RemoteTabAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

@Layout(R.layout.remote_tab_screen_layout)
open class RemoteTabScreen<Presenter : RemoteTabPresenter> : AbstractScreen<Presenter>() {
    private val TAG = "RemoteTabPresenter"
    /**
     * Key under which the first visible item position is saved and later restored.
     */
    val REMOTE_TAB_LAYOUT_INDEX = "REMOTE_TAB_LAYOUT_INDEX"

    lateinit var mPersonsList: FastScrollerRecyclerView
    private lateinit var mMultiStateHelper: MultiStateViewHelper
    private var mClickDescDisposable: Disposable? = null
    private var mLongClickDisposable: Disposable? = null
    /**
     * Anchor for the options popup, holding the view of the last clicked or long-clicked item; it
     * stays set after the click is handled.
     */
    var mActiveItemView: View? = null

    lateinit var mAdapter: RemoteTabAdapter
    lateinit var mLinearLayoutManager: PatchedLinearLayoutManager

    /**
     * Only types of RemoteTabPresenter.Events are handled; a null type or any other event type is
     * ignored.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        event.type?.let {
            if (it is RemoteTabPresenter.Events) {
                Log.i(TAG, "Presenter Event: " + it.name)
                when (it) {
                    RemoteTabPresenter.Events.SETUP_VISIBILITY -> setVisibilities()
                    RemoteTabPresenter.Events.LIST_UPDATED -> {
                        mAdapter.notifyDataChanged()
                    }
                    // The event data must be a Bundle, or the cast throws ClassCastException.
                    RemoteTabPresenter.Events.SHOW_DETAILS_SCREEN ->
                        mCoordinator.flow(event.data as Bundle).goTo(
                                EScreenList.CONTACT_DISPLAY
                        )
                    else -> {
                    }
                }
            }
        }
    }

    override fun getPresenterClass(): Class<Presenter> {
        return RemoteTabPresenter::class.java as Class<Presenter>
    }

    /**
     * Order matters: the layout manager and adapter must exist before reloadDataScreen subscribes
     * to the adapter and attaches it, and the scroll restore runs last on the attached manager.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mMultiStateHelper = MultiStateViewHelper(layout, activity)
        mPersonsList = mMultiStateHelper.fastScrollerRecyclerView
        mLinearLayoutManager = PatchedLinearLayoutManager(activity)
        mPersonsList.layoutManager = mLinearLayoutManager
        initAdapter()
        reloadDataScreen()
        restoreLayoutState()
    }

    fun reloadDataScreen() {
        // Disposing the old subscription first keeps repeated calls from handling each click
        // twice.
        mClickDescDisposable?.dispose()
        // If the adapter has no click observable, the safe call leaves the disposable null and
        // taps do nothing.
        mClickDescDisposable = mAdapter.clickObservable?.subscribeBy(
                onError = { Log.e(TAG, "mClickDescDisposable error", it) },
                onComplete = { Log.w(TAG, "mClickDescDisposable complete") },
                onNext = { clickDescriptor ->
                    presenter.storeClickDesciptor(clickDescriptor)
                    mActiveItemView = clickDescriptor.view
                    presenter.showDetailsScreen()
                }
        )

        mLongClickDisposable?.dispose()
        mLongClickDisposable = mAdapter.longClickObservable?.subscribeBy(
                onError = { Log.e(TAG, "mLongClickDisposable error", it) },
                onComplete = { Log.w(TAG, "mLongClickDisposable complete") },
                onNext = { clickDescriptor ->
                    if (!isInTabletMode) {
                        // Runs only outside tablet mode; in tablet mode long clicks are dropped.
                        presenter.storeClickDesciptor(clickDescriptor)
                        mActiveItemView = clickDescriptor.view
                        showOptionsDialog()
                    }
                }
        )
        // The provider is set before the adapter is attached and notified, so the first bind reads
        // the presenter's data.
        setDataProvider()
        mPersonsList.setAdapter(mAdapter)
        mAdapter.notifyDataChanged()

    }

    private fun setDataProvider() {
        // The generic cast is unchecked, so a wrong element type only fails later when items are
        // read.
        mAdapter.setDataProvider(presenter.dataProvider as ISimpleDataProvider<IPersonListItem>)
    }

    private fun initAdapter() {
        mAdapter = RemoteTabAdapter(mPersonsList)

        // Tablet mode gets single selection, while phones keep the adapter's default selection
        // mode.
        when (isInTabletMode) {
            true -> mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single)
            false -> {

            }
        }
    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    fun setVisibilities() {

        // Loading is checked before emptiness, so a provider that is both loading and empty shows
        // state 3 with the loading text.
        if (presenter.isDataProviderLoading()) {
            val multiState = mMultiStateHelper.multiStateView
            multiState.viewState = 3
            mMultiStateHelper.noDataView.text = presenter.getLoadingString();
        } else if (presenter.isDataProviderEmpty()) {
            val multiState = mMultiStateHelper.multiStateView
            multiState.viewState = 2
            mMultiStateHelper.noDataView.text = presenter.getErrorDataString();
        } else {
            val multiState = mMultiStateHelper.multiStateView
            // The text in the no-data view is left as the last branch set it.
            multiState.viewState = 0
        }
    }

    open fun showOptionsDialog() {
        // With no anchor view, no menu is shown.
        mActiveItemView?.let{
            showPopupMenu(R.menu.remote_contact_tab_operations, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        }

    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Presenter events reach this screen only between this subscribe and the unsubscribe in
        // onStop.
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        saveLayoutState(finishing)
        presenter.unsubscribe()
    }

    fun saveLayoutState(isScreenFinishing: Boolean) {
        // If no item is visible, RecyclerView's NO_POSITION (-1) is what gets saved.
        save(REMOTE_TAB_LAYOUT_INDEX, mLinearLayoutManager.findFirstVisibleItemPosition())
    }

    fun restoreLayoutState() {
        if (restore(REMOTE_TAB_LAYOUT_INDEX) != null) {
            val position = restore(REMOTE_TAB_LAYOUT_INDEX) as Int
            mLinearLayoutManager.scrollToPosition(position)
        }
    }

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Messages from any other sender are ignored completely, with no visibility refresh.
        if (sender === EScreenList.CONTACT_ROOT_SCREEN) {

            // The keys are checked one after another, so a message carrying both a value and the
            // clear key starts the search and then clears it.
            if (message.containsKey("SEARCH_VALUE_KEY")) {
                presenter.startRemoteProcess(message.get("SEARCH_VALUE_KEY") as String)
            }

            if (message.containsKey("SEARCH_CLOSE_KEY")) {
                presenter.stopRemoteProcess()
            }

            if (message.containsKey("SEARCH_CLEAR_KEY")) {
                presenter.clearAllSearchData()
            }

            setVisibilities()
        }
    }

    /**
     * A null menu item throws NullPointerException. The view option asks the presenter to show
     * details for the stored descriptor and still returns the superclass result.
     */
    override fun onMenuItemClick(menuItem: MenuItem?)
            = when (menuItem?.itemId ?: throw NullPointerException()) {

        R.id.contact_option_view -> {
            presenter.showDetailsScreen()
            super.onMenuItemClick(menuItem )
        }

        else -> super.onMenuItemClick(menuItem )
    }

    override fun getTitle(): String? {
        return ""
    }
}
