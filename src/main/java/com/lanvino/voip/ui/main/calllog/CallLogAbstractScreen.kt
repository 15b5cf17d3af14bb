/*
 * Shows the call log as a list with filter tabs and an optional search bar, with a presenter
 * subclass supplying the data and the filter. The presenter sends events that the screen turns
 * into list rebuilds, toasts, dialogs and play or share intents. The screen sends scroll
 * positions, recycled rows, search text and tab choices back, replacing presenter.filter each time
 * the user changes it. onCreate must run first because it builds the adapter and layout manager
 * that everything else uses. Listeners are attached in onStart and removed in onStop, and a scroll
 * state saved per filter type on a tab switch is restored once on the next data rebuild.
 */
package com.lanvino.voip.ui.main.calllog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.AbstractCustomizer
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.CLOSE_SEARCH_BAR
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.DATA_SET_CHANGED
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.DATA_SET_SIZE_CHANGED
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.DATA_SET_UPDATED
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.OPEN_SEARCH_BAR
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.SHOW_PLAY_RECORD_VIEW
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.SHOW_SHARE_RECORD_VIEW
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.UPDATE_SELECTED_TAB
import com.lanvino.voip.ui.main.calllog.CallLogFilter.FilterType
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogListClickHandler
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.tabs.TabLayout

@Layout(R.layout.calllog_list_screen)
abstract class CallLogAbstractScreen<Presenter : CallLogAbstractPresenter>
protected constructor() : AbstractScreen<Presenter>(), CallLogListClickHandler {

    companion object {
        private const val TAG = "CallLogAbstractScreen"

        /**
         * Bundle key for the layout manager's saved scroll state, written in onSaveState and read
         * in doRestoreState.
         */
        const val KEY_LINEAR_LAYOUT_MANAGER_STATE = "KEY_LINEAR_LAYOUT_MANAGER_STATE"
        /**
         * Bundle key for the list position of the call record that the delete confirmation dialog
         * acts on.
         */
        const val KEY_ITEM_POSITION = "KEY_ITEM_POSITION"
    }

    @InjectView(R.id.calllog_list_screen_recycler_view)
    protected lateinit var mRecyclerView: RecyclerView

    @InjectView(R.id.calllog_list_screen_tabs)
    @ColorView
    protected lateinit var mTabLayout: TabLayout

    @InjectView(R.id.calllog_list_screen_empty_view)
    protected lateinit var mEmptyView: TextView

    @InjectView(R.id.search_view)
    var mSearchView: CustomSearchView? = null

    /**
     * Created in onCreate; the scroll listener, onSaveState, doRestoreState and the per-filter
     * save and restore all dereference it, so none of them may run before onCreate.
     */
    protected lateinit var mLinearLayoutManager: LinearLayoutManager

    protected lateinit var mAdapter: CallLogListAdapter


    /**
     * Reports the visible range to the presenter, once when scrolling settles and on every scroll
     * step together with the vertical delta dy. It is attached only between onStart and onStop.
     */
    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                presenter.onScrollStopped(
                    mLinearLayoutManager!!.findFirstVisibleItemPosition(),
                    mLinearLayoutManager!!.findLastVisibleItemPosition(),
                    mLinearLayoutManager!!.getChildCount()
                )
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            presenter.onScrolling(
                mLinearLayoutManager!!.findFirstVisibleItemPosition(),
                mLinearLayoutManager!!.findLastVisibleItemPosition(),
                mLinearLayoutManager!!.getChildCount(), dy
            )
        }
    }

    /**
     * Subclasses overriding this must call super, or every event type below stops being handled.
     * The event's data is cast to a different type for each event, so an event sent with the wrong
     * data type throws a ClassCastException here.
     */
    @CallSuper
    override fun onPresenterEvent(event: PresenterEvent) {
        val type = event.getType()
        if (type == DATA_SET_CHANGED) {
            handleDataSetChanged()
        } else if (type == DATA_SET_UPDATED) {
            // The non-null Unit payload asks for a partial rebind of the single row at that
            // position instead of a full rebind of the list.
            mAdapter.notifyItemChanged(event.getData() as Int, Unit)
        } else if (type == DATA_SET_SIZE_CHANGED) {
            // Closes any context menu before rebuilding, so a menu opened on a row of the old list
            // is not left showing after rows are added or removed.
            activity.closeContextMenu()
            handleDataSetChanged()
        } else if (type == SHOW_MESSAGE_LONG) {
            toastLong(event.getData() as String)
        } else if (type == SHOW_DELETE_CALL_RECORD_CONFIRMATION) {
            showDeleteCallRecordConfirmationDialog(event.getData() as Int)
        } else if (type == SHOW_PLAY_RECORD_VIEW) {
            showPlayRecordActivity(event.getData() as Uri)
        } else if (type == SHOW_SHARE_RECORD_VIEW) {
            // The generic types are erased at runtime, so this cast checks only that the data is a
            // Pair; the element types fail later, when they are used.
            val (first, second) = event.getData() as Pair<Uri, String>
            showShareRecordActivity(first, second)
        } else if (type == UPDATE_SELECTED_TAB) {
            updateSelectedTab()
        } else if (type == CLOSE_SEARCH_BAR) {
            mSearchView?.close()
            mSearchView?.setVisibility(View.GONE)
        } else if (type == OPEN_SEARCH_BAR) {
            mSearchView?.setVisibility(View.VISIBLE)
            mSearchView?.open(true)
        }
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the tabs are built, because the tab listener reads isInTabletMode to decide
        // whether to notify the details screen.
        presenter.isInTabletMode = isInTabletMode()

        // The screen passes itself as the click handler, so row clicks reach the
        // CallLogListClickHandler methods implemented by subclasses.
        mAdapter = CallLogListAdapter(this)
        mLinearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter
        mRecyclerView!!.layoutManager = mLinearLayoutManager

        setupTabs()
        // if filter has a query we should set the text in the search view
        // (e.g. when the screen is recreated with an existing filter)
        if (presenter.filter.query != null) {
            mSearchView?.setVisibility(View.VISIBLE)
            mSearchView?.setSearchString(presenter.filter.query)
        }

        // Restores the scroll position only after the adapter and layout manager are attached. A
        // null bundle passes null state to the layout manager.
        doRestoreState(savedInstanceState)
    }

    @MainThread
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)

        // Subscribes before attaching listeners, so that presenter events caused by scrolling or
        // searching reach this screen. onStop undoes these steps in the matching order.
        presenter.subscribe(this)

        mRecyclerView!!.addOnScrollListener(mOnScrollListener)
        mRecyclerView!!.setRecyclerListener(object : RecyclerView.RecyclerListener {
            override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
                presenter.onViewRecycled(holder.adapterPosition)
            }
        })

        mSearchView?.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String?) {
                // Every search change keeps the current filter type and replaces only the query. A
                // null search string becomes "", the same query that clear and close set.
                presenter.filter = presenter.filter.copyWithQuery(searchString ?: "")
            }

            override fun onClear() {
                presenter.filter = presenter.filter.copyWithQuery("")
            }

            override fun onClosed() {
                presenter.filter = presenter.filter.copyWithQuery("")
            }

            override fun onOpened() {
            }
        })
    }

    /**
     * Applies a filter passed in from outside, but only when the bundle holds
     * CALL_HISTORY_FILTER_TYPE. For example, "missed" with query "bob" gives CallLogFilter(MISSED,
     * "bob").
     */
    @MainThread
    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        presenter.onScreenNewConfig(bundle)

        val query = bundle?.getString("CALL_HISTORY_TEXT_QUERY")
        val stringType = bundle?.getString("CALL_HISTORY_FILTER_TYPE")

        if (stringType != null) {
            // Only "missed" and "all" are recognised. Any other value, such as "conference", fails
            // in debug builds and falls back to ALL.
            val type: FilterType = when (stringType) {
                "missed" -> FilterType.MISSED
                "all" -> FilterType.ALL
                else -> {
                    CrashInDebug.with(TAG, "Unknown filter: $stringType")
                    FilterType.ALL
                }
            }

            updateSelectedTab()

            val searchString: String?
            if (query != null) {
                mSearchView?.setVisibility(View.VISIBLE)
                mSearchView?.setSearchString(query)
                searchString = query
            } else {
                searchString = null

                // With no query, the search bar is closed only if it is showing, and the new
                // filter carries a null query, dropping any earlier search text.
                if (mSearchView?.visibility == View.VISIBLE) {
                    mSearchView?.close()
                }
            }
            presenter.filter = CallLogFilter(type, searchString)
        }


    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()

        mRecyclerView!!.setRecyclerListener(null)
        mRecyclerView!!.removeOnScrollListener(mOnScrollListener)
    }

    @MainThread
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        // Saved before calling super so the scroll position is in the bundle by the time the base
        // class handles it.
        stateBundle.putParcelable(KEY_LINEAR_LAYOUT_MANAGER_STATE, mLinearLayoutManager!!.onSaveInstanceState())
        super.onSaveState(stateBundle)
    }

    @MainThread
    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
        doRestoreState(stateBundle)
    }

    /**
     * Shared by onCreate and onRestoreState; subclasses that restore extra state must call super
     * so the scroll position is still restored.
     */
    @CallSuper
    protected open fun doRestoreState(savedInstanceState: Bundle?) {
        val layoutState = savedInstanceState?.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_MANAGER_STATE)
        mLinearLayoutManager!!.onRestoreInstanceState(layoutState)
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        // Same reason as in DATA_SET_SIZE_CHANGED: a context menu is not kept open while the
        // screen is paused.
        activity.closeContextMenu()
    }

    /**
     * Keys the scroll state by the enum name of the current filter type, for example "MISSED", so
     * each tab keeps its own position. It is called before the filter changes, so the name still
     * belongs to the tab being left.
     */
    private fun saveLayoutState() {
        save(getPresenter().filter.type.name, mLinearLayoutManager!!.onSaveInstanceState())
    }

    /**
     * Uses the stored state once: the entry is cleared before it is applied, so later rebuilds for
     * the same type do not jump back to that position. It returns without changes when nothing is
     * stored.
     */
    private fun restoreLayoutState() {
        val layoutState = restore(getPresenter().filter.type.name) ?: return
        save(getPresenter().filter.type.name, null)
        mLinearLayoutManager!!.onRestoreInstanceState(layoutState as Parcelable)
    }

    override fun getTitle(): String {
        return getPresenter().title
    }

    /**
     * Empties the adapter, then inserts the presenter's whole grouped list. For example, 12 groups
     * become one insert of positions 0 to 11. The scroll state is restored only after the items
     * exist, so the saved position can be reached. The empty view and the list are shown one at a
     * time, and the menu is rebuilt because its items may depend on whether the list is empty.
     */
    private fun handleDataSetChanged() {
        mAdapter.clearItems()
        mAdapter.notifyDataSetChanged()
        mAdapter.setItems(presenter.mGroupedList)
        mAdapter.notifyItemRangeInserted(0, presenter.mGroupedList.size)

        restoreLayoutState()

        mEmptyView.setVisible(presenter.isListEmpty())
        mRecyclerView.setVisible(!presenter.isListEmpty())
        invalidateMenu()
    }

    /**
     * The id 3302 must match the case in createDialog, which reads the position back from these
     * arguments.
     */
    private fun showDeleteCallRecordConfirmationDialog(position: Int) {
        val args = Bundle(1)
        args.putInt(KEY_ITEM_POSITION, position)
        // id of the delete call record confirmation dialog
        showDialog(3302, args)
    }

    /**
     * Asks the system to open the recording in any audio player, granting that app read access to
     * the URI. The canHandleIntent check only logs and returns when nothing can take the chooser,
     * since starting an unhandled intent would throw.
     */
    private fun showPlayRecordActivity(recordFileUri: Uri) {
        val playRecordFileIntent = Intent(Intent.ACTION_VIEW)
        playRecordFileIntent.setDataAndType(recordFileUri, "audio/*")
        playRecordFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val intentChooser = Intent.createChooser(playRecordFileIntent, getString(R.string.tIntentChooserTitle))

        if (!AndroidUtils.canHandleIntent(intentChooser, activity)) {
            Log.w(TAG, "Can't handle intent $intentChooser")
            return
        }

        activity.startActivity(intentChooser)
    }

    /**
     * Shares the recording as a stream with a fixed subject and the presenter's message as text,
     * using the same read grant and handler check as playback.
     */
    private fun showShareRecordActivity(recordFileUri: Uri, message: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = "audio/*"

        shareIntent.putExtra(Intent.EXTRA_STREAM, recordFileUri)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tCallRecordingShareSubject))
        shareIntent.putExtra(Intent.EXTRA_TEXT, message)

        val shareChooser = Intent.createChooser(shareIntent, getString(R.string.tCallRecordingShareChooserTitle))

        if (!AndroidUtils.canHandleIntent(shareChooser, activity)) {
            Log.w(TAG, "Can't handle intent $shareChooser")
            return
        }

        activity.startActivity(shareChooser)
    }

    /**
     * Builds the dialog for id 3302. Yes passes the stored position to the presenter, or -1 when
     * no arguments were given; No and cancel only dismiss.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        when (which) {
            // delete call record confirmation dialog
            3302 -> return AlertDialog.Builder(activity)
                .setMessage(R.string.tAreYouSureToDeleteCallRecording)
                .setPositiveButton(R.string.tYes) { dialog, which -> presenter.onDeleteCallRecordConfirmed(data?.getInt(KEY_ITEM_POSITION) ?: -1) }
                .setNegativeButton(R.string.tNo, null)
                .setCancelable(true)
                .create()

            else -> return super.createDialog(which, data)
        }
    }

    /**
     * Shows the contact picker inside a dialog without a title; all other screens fall back to the
     * base class.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog?
    {
        if (whichScreen == EScreenList.CONTACT_PICKER)
        {
            return ScreenHolderDialog
                .builder(activity)
                .screen(EScreenList.CONTACT_PICKER)
                .style(4)
                .showTitle(false)
                .bundle(data)
                .build()
        }
        return super.createDialogForResult(whichScreen, data)
    }

    /**
     * When tabs are hidden, the layout is hidden and no listener is attached. Otherwise the tabs
     * and listeners are cleared first, so calling this again does not duplicate them. Each tab's
     * tag holds its FilterType, tabs are added unselected, and the conference tab appears only
     * when the presenter allows it.
     */
    private fun setupTabs() {
        if (!presenter.isTabsVisible()) {
            mTabLayout.setVisible(false)
            return
        }

        mTabLayout.removeAllTabs()
        mTabLayout.clearOnTabSelectedListeners()

        mTabLayout.addTab(mTabLayout.newTab().setText(FilterType.ALL.nameResId).setTag(FilterType.ALL), false)
        mTabLayout.addTab(mTabLayout.newTab().setText(FilterType.MISSED.nameResId).setTag(FilterType.MISSED), false)

        if (presenter.isConferenceTabVisible()) {
            mTabLayout.addTab(mTabLayout.newTab().setText(FilterType.CONFERENCE.nameResId).setTag(FilterType.CONFERENCE),
                false)
        }

        val customizer: AbstractCustomizer = BriaGraph.abstractCustomizerFactory.getCustomizer(TabLayout::class.java)
        customizer.setTarget(mTabLayout)
        customizer.applyChanges()

        // Selects the tab for the current filter before the listener is attached, so this first
        // selection does not save a layout state or reset the filter.
        updateSelectedTab()

        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            // Stops any fling first so the saved scroll position is final. The state is saved
            // under the old filter type, and then only the type of the filter is replaced, keeping
            // the query.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tag = tab.tag

                if (tag != null) {
                    mRecyclerView!!.stopScroll()
                    saveLayoutState()
                    presenter.filter = presenter.filter.copyWithType(tag as FilterType)

                    if (presenter.isInTabletMode)
                        notifyDetailsFilterChanged()
                }
            }
        })
    }

    /**
     * Sends the new filter type to the call log details screen; this is used only in tablet mode.
     */
    private fun notifyDetailsFilterChanged() {
        val message = Bundle()
        message.putSerializable("FILTER_CALL_TYPE", presenter.filter.type)
        sendMessage(message, EScreenList.CALL_LOG_DETAILS)
    }

    /**
     * Selects the tab whose tag equals the current filter type. If no tab matches, for example
     * CONFERENCE when that tab is not shown, the selection stays as it is. It does nothing when
     * tabs are hidden.
     */
    private fun updateSelectedTab() {
        if (presenter.isTabsVisible()) {
            for (i in 0..mTabLayout.tabCount - 1) {
                val tab = mTabLayout.getTabAt(i)
                if (tab != null) {
                    // Select the tab that matches the current filter type.
                    if (tab.tag == presenter.filter.type) tab.select()
                }
            }
        }
    }
}
