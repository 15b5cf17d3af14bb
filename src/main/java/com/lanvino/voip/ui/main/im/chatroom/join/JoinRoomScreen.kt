/*
 * Shows a list of chat rooms the user can pick to join, with data, filtering and selection owned
 * by JoinRoomPresenter. onCreate wires the list, adapter, search box and pull-to-refresh to the
 * presenter. onStart subscribes the presenter, requests a fresh list and watches its data to
 * switch between the list and an info text, and onStop unsubscribes. The add menu item publishes
 * the full jids of the selected rooms under JOINED_ROOMS. Scroll position and search box state are
 * saved and restored across recreation.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

@Menu(R.menu.join_room_menu)
@Layout(R.layout.join_room_screen)
class JoinRoomScreen : AbstractScreen<JoinRoomPresenter>() {

    companion object {
        private const val TAG = "JoinRoomScreen"

        private const val KEY_LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
        private const val SEARCH_STATE = "JOIN_ROOM_SCREEN_SEARCH_STATE"

        const val JOINED_ROOMS = "JOINED_ROOMS"
    }

    @InjectView(R.id.join_room_screen_recycler_view)
    private lateinit var mList: RecyclerView
    private lateinit var mAdapter: JoinRoomAdapter
    private lateinit var mLinearLayoutManager: LinearLayoutManager

    @InjectView(R.id.join_room_screen_search_view)
    private lateinit var mSearchView: CustomSearchView

    @InjectView(R.id.join_room_screen_info)
    private lateinit var mInfo: TextView

    @InjectView(R.id.join_room_screen_swipe_refresh)
    internal lateinit var swipeRefresh: SwipeRefreshLayout

    override fun getPresenterClass() = JoinRoomPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onSaveState always writes SEARCH_STATE, so a screen recreated from saved state skips
        // initialize and only a fresh start runs it.
        if (savedInstanceState == null || !savedInstanceState.containsKey(SEARCH_STATE)) {
            getPresenter().initialize()
        }

        mLinearLayoutManager = LinearLayoutManager(activity).apply {
            mList.layoutManager = this
        }

        // The adapter shares presenter.adapterState, whose selectedItems the add menu item later
        // reads, so selections made in the list reach the published result.
        mAdapter = JoinRoomAdapter(presenter.settings, presenter::getRoomInfoFor, presenter.getData(), presenter.adapterState).apply {
            mList.adapter = this
        }

        // This must come after mLinearLayoutManager is assigned, since restoreState uses it and a
        // lateinit read before assignment throws.
        restoreState(savedInstanceState)

        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String?) {
                presenter.filterBy(searchString)
            }

            override fun onClear() {}
            override fun onOpened() {}
            override fun onClosed() {}
        })

        mSearchView.setDelayedSearchInterval(0)
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d(TAG, "onRefresh: ")
                // The indicator is reset on a timer below, not when updateList finishes.
                getPresenter().updateList()

                //hide the refresh indicator after 2 seconds
                post(Runnable { swipeRefresh.isRefreshing = false }, 2000)
            }
        })
        swipeRefresh.setRefreshing(false)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)

        presenter.subscribe(this)
        presenter.updateList()
        // The adapter's subscriptions go into the same container as the data subscription below,
        // so they share its lifetime.
        mAdapter.onStart(mStartStopDisposables)

        presenter.getData()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mList.setVisible(it.isNotEmpty())
                mInfo.setVisible(it.isEmpty())
                // For example, an empty result with no search text shows tEmptyRoomList, while an
                // empty result for the search text "abc" shows tNoResults.
                mInfo.text = getString(if (presenter.searchString.isEmpty()) R.string.tEmptyRoomList else R.string.tNoResults)
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(mStartStopDisposables)
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            it.getBundle(SEARCH_STATE)?.let { mSearchView.restoreState(it) }
            // When the key is absent, getParcelable returns null and the layout manager receives
            // null.
            mLinearLayoutManager.onRestoreInstanceState(it.getParcelable(KEY_LINEAR_LAYOUT_STATE))
        }
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putParcelable(KEY_LINEAR_LAYOUT_STATE, mLinearLayoutManager.onSaveInstanceState())
        outState.putBundle(SEARCH_STATE, mSearchView.saveState())
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {

        when(item?.itemId) {
            R.id.join_room_mi_search -> {
                mSearchView.open(true)
                return true
            }

            R.id.join_room_mi_add -> {
                // With nothing selected, only a toast appears and the screen stays open; with two
                // rooms selected, a list of their two full jid strings is published.
                if (presenter.adapterState.selectedItems.isNotEmpty()) {
                    Bundle().apply {
                        putStringArrayList(JOINED_ROOMS, ArrayList(presenter.adapterState.selectedItems.map { it.jid.fullJid }))
                        publishResult(this)
                    }

                    // The dialog is dismissed only when the screen is shown inside one; otherwise
                    // the screen stays after publishing.
                    if(isInsideDialog()) dismissScreenHolderDialog()
                } else {
                    toastLong(getString(R.string.tNoRoomSelected))
                }
            }
            else -> return super.onMenuItemClick(item)
        }

        // Unlike search, a handled add click is still passed on to the base class and returns its
        // result.
        return super.onMenuItemClick(item)
    }

    override fun getTitle(): String? = getString(R.string.tJoinRooms)

    /**
     * Presenter events are ignored because this screen reacts to the presenter's data stream
     * instead.
     */
    override fun onPresenterEvent(event: PresenterEvent) = Unit
}
