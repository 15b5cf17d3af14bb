/*
 * Shows the friends contact list in a fast-scroll recycler inside a multi-state view with loading,
 * empty and content states, all driven by a FriendTabPresenter. Events posted by the presenter
 * reach onPresenterEvent, which refreshes adapter rows or navigates through the coordinator. Taps,
 * long presses and popup-menu choices travel the other way, as presenter calls that act on the
 * active item position the presenter holds. onCreate builds the helper, layout manager and adapter
 * before loading data; onStart subscribes to the presenter and onStop saves the scroll position
 * and unsubscribes. Search messages from the contact root screen set searchViewOpen, which hides
 * the add button.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.contacts.ContactTabPresenter
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kennyc.view.MultiStateView

@Layout(R.layout.friend_tab_screen_layout)
open class FriendTabScreen<Presenter : FriendTabPresenter> : AbstractScreen<Presenter>() {
    private val TAG = FriendTabScreen::class.java.simpleName
    /**
     * Dialog id passed to showDialog; createDialog turns it into the delete confirmation.
     */
    private val SURE_DELETE_DIALOG_ID = 0x1
    /**
     * Dialog id for the tablet-mode edit overlay; createDialog checks it before the delete id and
     * before falling back to the base class.
     */
    private val CONTACT_EDIT_OVERLAY = 13500418

    //UI Elements
    @Clickable
    @InjectView(R.id.friend_list_add_button)
    @ColorView(back = ESetting.ColorBrandDefault)
    private var mAddButton: FloatingActionButton? = null
    private lateinit var mMultiStateHelper: MultiStateViewHelper
    /**
     * These lateinit views and helpers are assigned in onCreate, so touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mPersonsList: FastScrollerRecyclerView
    protected lateinit var mLinearLayoutManager: PatchedLinearLayoutManager
    protected lateinit var mAdapter: GenericPersonAdapter

    /**
     * A single instance acts as both the click and the long-click listener; reloadDataScreen
     * attaches it to the adapter.
     */
    private val mPersonItemClickListener: PersonOnClickListener = PersonOnClickListener();
    /**
     * Row view of the last tap or long press; showOptionsDialog anchors its popup here, and it
     * stays null until a row is touched.
     */
    var mActiveItemView: View? = null;
    /**
     * True while the root screen's search is open; setVisibilities hides the add button then.
     */
    private var searchViewOpen = false;

    // index of layout with saved state
    val FRIEND_TAB_LAYOUT_INDEX = "FRIEND_TAB_LAYOUT_INDEX"

    /**
     * The cast is unchecked because of erasure, so the FriendTabPresenter class is returned
     * whatever Presenter a subclass declares.
     */
    override fun getPresenterClass(): Class<Presenter> {
        return FriendTabPresenter::class.java as Class<Presenter>
    }

    /**
     * Payload types depend on the event: ITEM_UPDATED and REMOVED_ACTIVE_ITEM carry an adapter
     * position Int, the SHOW_ screen events a Bundle, and SHOW_TOAST a String. A payload of
     * another type throws ClassCastException, and event types outside Events are ignored.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is FriendTabPresenter.Events) {
            val presenterEvent = event.type as FriendTabPresenter.Events
            Log.i(TAG, "Presenter Event: " + presenterEvent.name)
            if (presenterEvent == FriendTabPresenter.Events.SETUP_VISIBILITY) {
                setVisibilities()
            } else if (presenterEvent == FriendTabPresenter.Events.LIST_UPDATED) {
                mAdapter.notifyDataChanged()
            } else if (presenterEvent == FriendTabPresenter.Events.ITEM_UPDATED) {
                // For example, data 5 rebinds only row 5 instead of the whole list.
                var position = event.data as Int;
                mAdapter.notifyItemChanged(position);
            } else if (presenterEvent == FriendTabPresenter.Events.REMOVED_ACTIVE_ITEM) {
                var position = event.data as Int;
                mAdapter.notifyItemRemoved(position);
            } else if (presenterEvent == FriendTabPresenter.Events.SHOW_DETAILS_SCREEN) {
                var bundle: Bundle = event.data as Bundle
                mCoordinator.flow(bundle).goTo(EScreenList.CONTACT_DISPLAY)
            } else if (presenterEvent == FriendTabPresenter.Events.SHOW_CONTACT_EDIT_SCREEN) {
                var bundle: Bundle = event.data as Bundle
                goToContactEditScreen(bundle)
            } else if (presenterEvent == FriendTabPresenter.Events.SHOW_IM_CONVERSATION) {
                var bundle: Bundle = event.data as Bundle
                mCoordinator.flow(bundle).goTo(EScreenList.CONVERSATION)
            } else if (presenterEvent == FriendTabPresenter.Events.SHOW_TOAST) {
                toastShort(event.data as String)
            }
        }
    }

    /**
     * On tablets the edit screen opens as a dialog overlay on top of this list, with the bundle as
     * its payload; on phones it replaces the screen.
     */
    fun goToContactEditScreen(bundle: Bundle) {
        if (isInTabletMode) {
            showDialog(CONTACT_EDIT_OVERLAY, bundle)
        } else {
            mCoordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    /**
     * Does nothing until a row has been touched; the popup sits centred below that row.
     */
    open fun showOptionsDialog() {
        if (mActiveItemView != null) {
            showPopupMenu(R.menu.friend_list_operations, mActiveItemView!!, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM);
        }
    }

    /**
     * Reloads the list provided by the presenter and updates the UI.
     */
    fun reloadDataScreen() {
        // The provider is set before the adapter is attached and notified, so the first bind reads
        // the presenter's current data.
        setDataProvider()
        mPersonsList.adapter = mAdapter
        mAdapter.setOnItemClickListener(mPersonItemClickListener)
        mAdapter.setOnItemLongClickListener(mPersonItemClickListener)
        mAdapter.notifyDataChanged()
        mAdapter.setPresenceMatcher(presenter.getPresenceMatcher())
    }

    private fun setDataProvider() {
        val contactDataProvider = presenter.dataProvider
        // Unchecked cast: the provider's element type is not checked here, so a mismatch only
        // fails later, when the adapter reads an item.
        mAdapter.setDataProvider(contactDataProvider as ISimpleDataProvider<IPersonListItem>)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Paired with unsubscribe in onStop, so presenter events arrive only while the screen is
        // started.
        presenter.subscribe(this)
    }

    fun saveLayoutState(isScreenFinishing: Boolean) {
        // Only the first visible index is stored, not its pixel offset, so restoring puts that row
        // at the top.
        save(FRIEND_TAB_LAYOUT_INDEX, mLinearLayoutManager.findFirstVisibleItemPosition())
    }

    fun restoreLayoutState() {
        val savedLastUiVisiblePosition: Int
        // A null result means nothing was saved and the list stays at the top; a saved 12, for
        // example, scrolls to position 12.
        if (restore(FRIEND_TAB_LAYOUT_INDEX) !=null ) {
            savedLastUiVisiblePosition = restore(FRIEND_TAB_LAYOUT_INDEX) as Int
            mLinearLayoutManager.scrollToPosition(savedLastUiVisiblePosition)
        }
    }

    override fun onStop(isScreenFinishing: Boolean) {
        super.onStop(isScreenFinishing)
        // Saved on every stop, so a recreated screen can restore it in onCreate.
        saveLayoutState(isScreenFinishing)
        presenter.unsubscribe()
    }

    override fun getTitle(): String? {
        return getString(R.string.tFriends)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The helper supplies the recycler and the state views from the inflated layout, so it has
        // to run before anything touches mPersonsList.
        mMultiStateHelper = MultiStateViewHelper(layout, activity)
        mPersonsList = mMultiStateHelper.getFastScrollerRecyclerView()
        mLinearLayoutManager = PatchedLinearLayoutManager(activity)
        mPersonsList.layoutManager = mLinearLayoutManager;

        // reloadDataScreen needs mAdapter, so the adapter is built first; the scroll is restored
        // last, once the adapter is attached.
        initAdapter()
        presenter.setupDataProviderSubscription()
        reloadDataScreen()
        restoreLayoutState()
    }

    private fun initAdapter() {
        mAdapter = GenericPersonAdapter(mPersonsList)
        // Only in tablet mode does the adapter limit selection to one row.
        if (isInTabletMode) {
            (mAdapter as AbstractMultiSelectRecyclerAdapter<*, *>).setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single)
        }
    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Loading wins over empty; both states reuse the same no-data text view with different strings
     * from the presenter.
     */
    open fun setVisibilities() {
        if (searchViewOpen) {
            mAddButton?.setVisible(false);
        } else {
            mAddButton?.setVisible(true);
        }

        if ((presenter.isDataProviderLoading())) {
            val loadingView = mMultiStateHelper.getMultiStateView()!!
            loadingView.viewState = MultiStateView.VIEW_STATE_LOADING
            val noDataView = mMultiStateHelper.getNoDataView()!!
            noDataView.text = presenter.getLoadingString()
        } else if (presenter.isDataProviderEmpty()) {
            val emptyView = mMultiStateHelper.getMultiStateView()!!
            emptyView.viewState = MultiStateView.VIEW_STATE_EMPTY
            val noDataView = mMultiStateHelper.getNoDataView()!!
            noDataView.text = presenter.getErrorDataString()
        } else {
            val contentView = mMultiStateHelper.getMultiStateView()!!
            contentView.viewState = MultiStateView.VIEW_STATE_CONTENT
        }

        // The indexer shows only when the alphabet string is longer than 10: a size of 11 shows it
        // and 10 hides it.
        if (mMultiStateHelper.getFastScrollerRecyclerView().getAlphabetStringSize() > 10) {
            mMultiStateHelper.getFastScrollerRecyclerView().setAlphabetIndexerVisibility(true)
        } else {
            mMultiStateHelper.getFastScrollerRecyclerView().setAlphabetIndexerVisibility(false)
        }

        // Runs last so the menu is rebuilt after the visibility changes above.
        invalidateMenu()
    }

    // Public methods -------------------------------------
    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)

        // The base class handles the click first; only the add button gets extra handling here.
        if (v.id == R.id.friend_list_add_button) {
            handleAddPerson()
        }
    }

    override fun createDialog(dialogId: Int, payload: Bundle?): Dialog? {
        if (dialogId == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(4)
                    .bundle(payload)
                    .build()
        } else if (dialogId == SURE_DELETE_DIALOG_ID) {
            // Not cancelable, so the user has to answer; Yes deletes whichever item the presenter
            // holds as active from the last long press.
            return AlertDialog.Builder(activity)
                    .setMessage(R.string.tAreYouSureDialog)
                    .setCancelable(false)
                    .setPositiveButton(R.string.tYes) { dialog: DialogInterface?, which: Int ->
                        presenter.deleteActiveItem()
                    }
                    .setNegativeButton(R.string.tNo) { dialog: DialogInterface?, which: Int -> }
                    .create()
        }
        return super.createDialog(dialogId, payload)
    }

    override fun onMenuItemClick(pItem: MenuItem?): Boolean {
        // A null item throws here. Unmatched ids fall through, and the base result is returned for
        // every item.
        when (pItem!!.getItemId()) {
            R.id.contact_option_delete -> handleDeleteDialog()
            R.id.contact_option_edit -> presenter.viewEditScreen()
            // IM opens only when the presenter says the active item can receive one; otherwise a
            // toast reports that no account is active.
            R.id.contact_option_im -> if (presenter.canSendImActiveItem()) {
                presenter.sendIm()
            } else {
                toastLong(getString(R.string.tNoAccountActive))
            }
            R.id.contact_option_view -> presenter.showDetailsScreen()
        }

        return super.onMenuItemClick(pItem)
    }

    fun handleDeleteDialog() {
        showDialog(SURE_DELETE_DIALOG_ID);
    }

    open fun handleAddPerson() {
        var bundle = Bundle();
        // Marks the edit screen as adding a new entry to the friends' address book.
        bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        // Tells the edit screen that the new contact belongs to the friends filter.
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS)
        goToContactEditScreen(bundle)
    }


    @MainThread
    override fun onNewMessage(pMessage: Bundle, pSender: IScreenEnum) {
        super.onNewMessage(pMessage, pSender)

        // Messages from any other sender are passed only to the base class.
        if (pSender == EScreenList.CONTACT_ROOT_SCREEN) {
            if (pMessage.containsKey("SEARCH_VALUE_KEY")) {
                // An empty search value opens search without filtering: "" sets searchViewOpen but
                // leaves the list as it was.
                if (!TextUtils.isEmpty(pMessage.get("SEARCH_VALUE_KEY") as String)) {
                    presenter.initSearch(pMessage.get("SEARCH_VALUE_KEY") as String)
                }
                searchViewOpen = true
            }

            if (pMessage.containsKey("SEARCH_CLOSE_KEY")) {
                // Passing the empty string resets the filter when the search closes.
                presenter.initSearch("")
                searchViewOpen = false
            }

            if (pMessage.containsKey("SEARCH_CLEAR_KEY")) {
            }
            // Runs after every message from the root screen, so the add button follows
            // searchViewOpen.
            setVisibilities()
        }
    }

    override fun updateMenuItems(menu: Menu, key: String?) {
        super.updateMenuItems(menu, key)
        // The SMS item is removed for any non-empty key other than the two named inflation keys; a
        // null or empty key, or either of those keys, keeps it.
        if (!TextUtils.isEmpty(key) && !"MENU_INFLATION_NORMAL".equals(key) && !"MENU_INFLATION_UPDATE".equals(key)) {
            menu.removeItem(R.id.contact_option_sms);
        }
    }

    private inner class PersonOnClickListener : OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {
        override fun onItemClick(item: View, index: Int) {
            // The position is recorded first because showDetailsScreen acts on the presenter's
            // active item.
            presenter.setActiveItemPosition(index)
            mActiveItemView = item;
            presenter.showDetailsScreen()
        }

        override fun onItemLongClick(item: View, index: Int) {
            // Long presses are ignored in tablet mode, so only phones get the popup menu.
            if (!isInTabletMode) {
                presenter.setActiveItemPosition(index)
                mActiveItemView = item;
                showOptionsDialog()
            }
        }
    }
}
