/*
 * Shows the contact list in a fast-scrolling recycler view inside a multi-state view that switches
 * between error, loading, empty and content states, and acts on a contact through a
 * ContactTabPresenter. onCreate builds the layout manager and adapter, subscribes the presenter to
 * its data provider and binds that provider to the adapter. onStart and onStop pair
 * presenter.subscribe and presenter.unsubscribe, so presenter events update the adapter or open
 * other screens only while the screen is started. A row click or long press first stores the row
 * position in the presenter, and later menu, dialog and navigation calls act on that stored item.
 * Permission requests carry request codes that resume the pending action once the permission is
 * granted.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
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
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.contacts.ContactTabPresenter
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kennyc.view.MultiStateView

@Layout(R.layout.contact_tab_screen_layout)
open class ContactTabScreen<Presenter : ContactTabPresenter> : AbstractScreen<Presenter>() {

    /**
     * Tag for the Log.i line that records each handled presenter event.
     */
    private val TAG = "ContactsListScreen"

    /**
     * The unchecked cast lets the base presenter class satisfy the generic Presenter bound.
     */
    override fun getPresenterClass(): Class<Presenter> {
        return ContactTabPresenter::class.java as Class<Presenter>
    }

    /**
     * Dialog ids are passed to showDialog and matched again in createDialog to build the dialog.
     */
    private val SURE_DELETE_DIALOG_ID = 1
    private val CONTACT_EDIT_OVERLAY = 13500418

    @InjectView(R.id.contact_list_add_button)
    @Clickable
    @ColorView(back = ESetting.ColorBrandDefault)
    private var mAddButton: FloatingActionButton? = null

    /**
     * Taken from the multi-state helper in onCreate, so these lateinit fields must not be read
     * before onCreate runs.
     */
    protected lateinit var mPersonsList: FastScrollerRecyclerView

    protected lateinit var mLinearLayoutManager: PatchedLinearLayoutManager

    /**
     * One instance serves as both the click and the long-click listener of the adapter.
     */
    private val mPersonItemClickListener = PersonOnClickListener()

    protected lateinit var mAdapter: GenericPersonAdapter

    /**
     * Row view of the last click or long press, used as the anchor of the options popup menu.
     */
    var mActiveItemView: View? = null

    private lateinit var mMultiStateHelper: MultiStateViewHelper

    /**
     * Key for save and restore of the first visible list position.
     */
    val CONTACT_TAB_LAYOUT_INDEX: String = "CONTACT_TAB_LAYOUT_INDEX"

    /**
     * Set and cleared by search messages in onNewMessage; while true, setVisibilities hides the
     * add button and the alphabet indexer.
     */
    private var isSearchViewOpen = false

    /**
     * Passed to setDuration of the undo bar shown after a favorite is removed.
     */
    private val UNDO_DELAY = 2500

    override fun onPresenterEvent(event: PresenterEvent) {

        // Events of any other type are dropped here.
        if (!(event.type is ContactTabPresenter.Events))
            return

        (event.type as? ContactTabPresenter.Events)?.let {
            Log.i(TAG, "Presenter Event: " + it.name)

            // The payload type depends on the event: an Int position for ITEM_UPDATED and
            // REMOVED_ACTIVE_ITEM, a Bundle for the navigation events, a FavoriteDataItem for the
            // undo event and a String for SHOW_TOAST; a payload of another type throws
            // ClassCastException at the cast.
            when (it) {

                ContactTabPresenter.Events.SETUP_VISIBILITY -> setVisibilities()
                ContactTabPresenter.Events.LIST_UPDATED -> mAdapter.notifyDataChanged()
                ContactTabPresenter.Events.ITEM_UPDATED -> mAdapter.notifyItemChanged(event.data as Int)
                ContactTabPresenter.Events.REMOVED_ACTIVE_ITEM -> mAdapter.notifyItemRemoved(event.data as Int)
                ContactTabPresenter.Events.SHOW_DETAILS_SCREEN -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONTACT_DISPLAY)
                ContactTabPresenter.Events.SHOW_CONTACT_EDIT_SCREEN -> goToContactEditScreen(event.data as Bundle)

                ContactTabPresenter.Events.SHOW_IM_CONVERSATION -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
                ContactTabPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> {

                    // The removed favorite is captured by the undo listener, so pressing undo
                    // hands that same item back to presenter.undoFavoriteRemove.
                    val favorite = event.data as FavoriteDataItem
                    val message = getString(R.string.tFavoriteRemoveSuccess, favorite.name)
                    undoAction!!
                            .setButtonText(R.string.undo_action)
                            .setDuration(UNDO_DELAY)
                            .setListener(object : UndoActionView.UndoActionAdapter() {
                                override fun onUndoClicked() {
                                    presenter.undoFavoriteRemove(favorite)
                                }
                            })
                            .setMessageText(message)
                            .show(2)
                }



                ContactTabPresenter.Events.SHOW_TOAST -> toastShort(event.data as String)


            }
        }
    }

    /**
     * In tablet mode the edit screen opens as an overlay dialog built by createDialog from the
     * same bundle; otherwise the coordinator navigates to it.
     */
    fun goToContactEditScreen(data: Bundle) {
        if (isInTabletMode) {
            showDialog(CONTACT_EDIT_OVERLAY, data)
        } else {
            mCoordinator.flow(data).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    private inner class PersonOnClickListener : OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {
        override fun onItemClick(item: View, itemPosition: Int) {

            // The position is stored before showDetailsScreen so the presenter opens the tapped
            // contact.
            presenter.setActiveItemPosition(itemPosition)
            mActiveItemView = item
            presenter.showDetailsScreen()

        }

        override fun onItemLongClick(item: View, itemPosition: Int) {

            // Long press does nothing in tablet mode; on phones it selects the row and opens the
            // options menu.
            if (!isInTabletMode) {
                presenter.setActiveItemPosition(itemPosition)
                mActiveItemView = item
                showOptionsDialog()
            }
        }
    }

    /**
     * Does nothing when no row has been clicked or long-pressed yet, since there is no anchor
     * view.
     */
    open fun showOptionsDialog() {
        mActiveItemView?.let {
            showPopupMenu(R.menu.contact_list_operations, it, Gravity.CENTER or Gravity.BOTTOM)
        }
    }

    override fun updateMenuItems(menu: Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)

        // Row menus are trimmed only for a non-empty update key other than the two inflation keys.
        if (!TextUtils.isEmpty(updateKey)
                && updateKey != "MENU_INFLATION_NORMAL"
                && updateKey != "MENU_INFLATION_UPDATE"
        ) {

            // Exactly one of the add-favorite and remove-favorite items is kept, chosen by the
            // active contact's current favorite state.
            if (!presenter.isContactFavorite)
                menu.removeItem(R.id.contact_option_remove_favorite)
            else
                menu.removeItem(R.id.contact_option_add_favorite)


            if (!presenter.canSendImActiveItem()) {
                menu.removeItem(R.id.contact_option_im)
            }

            // The SMS item is removed every time this branch runs.
            menu.removeItem(R.id.contact_option_sms)
        }
    }

    /**
     * Rebinds the adapter to the presenter's current data provider and listeners; it runs in
     * onCreate and after the read-contacts permission is granted.
     */
    fun reloadDataScreen() {
        setDataProvider()

        mPersonsList.adapter = mAdapter
        mAdapter.setOnItemClickListener(mPersonItemClickListener)
        mAdapter.setOnItemLongClickListener(mPersonItemClickListener)

        mAdapter.notifyDataChanged()
        mAdapter.setPresenceMatcher(presenter.presenceMatcher)
    }

    private fun setDataProvider() {
        val dataProvider = presenter.dataProvider
        // Unchecked cast: the presenter's provider is used as a provider of IPersonListItem.
        mAdapter.setDataProvider(dataProvider as ISimpleDataProvider<IPersonListItem>)
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
    }

    /**
     * The scroll position is saved before the presenter subscription ends.
     */
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        saveLayoutState(finishing)
        presenter.unsubscribe()
    }

    override fun getTitle(): String {
        return getString(R.string.tContacts)
    }

    /**
     * Order matters: the layout manager is set before the adapter, the data provider subscription
     * exists before reloadDataScreen binds it, and the saved scroll position is applied last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        mMultiStateHelper = MultiStateViewHelper(getLayout(), activity)
        mPersonsList = mMultiStateHelper.fastScrollerRecyclerView
        mLinearLayoutManager =
                PatchedLinearLayoutManager(
                        activity,
                        LinearLayoutManager.VERTICAL,
                        false
                )

        mPersonsList.setLayoutManager(mLinearLayoutManager)
        initAdapter()
        presenter.setupDataProviderSubscription()
        reloadDataScreen()

        restoreLayoutState()
    }

    private fun initAdapter() {
        mAdapter = GenericPersonAdapter(mPersonsList)
        if (isInTabletMode) {
            // Tablet mode allows one selected row at a time.
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single)
        }

    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * The list state follows a fixed order: missing READ_CONTACTS gives the error state, then a
     * loading provider gives the loading state, then an empty provider gives the empty state, and
     * content otherwise.
     */
    open fun setVisibilities() {

        if (isSearchViewOpen)
            mAddButton?.setVisible(false)
        else
            mAddButton?.setVisible(true)

        if (!checkPermission("android.permission.READ_CONTACTS")) {

            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_ERROR
            val permissionErrorButton = mMultiStateHelper.permissionErrorButton
            // The permission button requests with code 140, whose grant makes
            // onRequestPermissionsResult reload the list.
            permissionErrorButton?.setOnClickListener {
                requestPermission(
                        "android.permission.WRITE_CONTACTS",
                        140,
                        getString(R.string.tContactsListPermissionRequestExplanation))
            }

            // The add button stays hidden while the permission error is shown, even if search is
            // closed.
            mAddButton?.setVisible(false)

        } else if (presenter.isDataProviderLoading()) {

            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_LOADING
            mMultiStateHelper.noDataView.text = presenter.getLoadingString()

        } else if (presenter.isDataProviderEmpty()) {

            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_EMPTY
            mMultiStateHelper.noDataView.text = presenter.getErrorDataString()

        } else {

            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
        }

        // The indexer needs search closed and more than 10 alphabet entries, so 11 entries show it
        // and 10 hide it; the menu is invalidated in both cases.
        if (!isSearchViewOpen && mMultiStateHelper.fastScrollerRecyclerView.getAlphabetStringSize() > 10) {
            mMultiStateHelper.fastScrollerRecyclerView.setAlphabetIndexerVisibility(true)
            invalidateMenu()
        } else {
            mMultiStateHelper.fastScrollerRecyclerView.setAlphabetIndexerVisibility(false)
            invalidateMenu()
        }
    }

    @MainThread
    override fun onClick(view: View) {
        super.onClick(view)

        // Only the add button is handled here; other ids fall through with no action.
        when (view.id) {
            R.id.contact_list_add_button -> handleAddPerson()
            else -> {
            }
        }
    }

    override fun createDialog(id: Int, data: Bundle?): Dialog? {

        if (id == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(4)
                    .bundle(data)
                    .build()
        }

        // The confirmation cannot be cancelled, so the user must answer; Yes deletes the active
        // item and No only closes the dialog.
        if (id == SURE_DELETE_DIALOG_ID) {
            return AlertDialog.Builder(activity)
                    .setMessage(R.string.tAreYouSureDialog)
                    .setCancelable(false)
                    .setPositiveButton(R.string.tYes) { dialog, whichButton ->
                        presenter.deleteActiveItem()
                    }
                    .setNegativeButton(R.string.tNo) { dialog, whichButton -> }
                    .create()

        } else {
            return super.createDialog(id, data)
        }
    }

    /**
     * Each action works on the item whose position the click listener last stored in the
     * presenter.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {

        when (item!!.itemId) {
            R.id.contact_option_im -> {

                // IM availability is checked again at click time and a long toast is shown when it
                // is unavailable.
                if (presenter.canSendImActiveItem()) {
                    presenter.sendIm()
                } else {
                    toastLong(getString(R.string.tNoAccountActive))
                }
            }

            R.id.contact_option_edit -> presenter.viewEditScreen()
            R.id.contact_option_add_favorite -> presenter.addContactToFavorite()
            R.id.contact_option_remove_favorite -> presenter.deleteActiveItemFromFavorite()
            R.id.contact_option_delete -> handleDeleteDialog()
            R.id.contact_option_view -> presenter.showDetailsScreen()

        }
        return super.onMenuItemClick(item)
    }

    /**
     * Without WRITE_CONTACTS it requests it with code 143; when that is granted,
     * onRequestPermissionsResult calls this method again and the confirmation dialog appears.
     */
    fun handleDeleteDialog() {
        if (!checkPermission("android.permission.WRITE_CONTACTS")) {
            requestPermission(
                    "android.permission.WRITE_CONTACTS",
                    143,
                    activity.getString(R.string.tPermissionContacts))
        } else {
            showDialog(SURE_DELETE_DIALOG_ID)
        }
    }

    /**
     * Without WRITE_CONTACTS it requests it with code 144 and returns; when that is granted, this
     * method runs again and opens the edit screen in add mode with the CONTACTS filter type.
     */
    open fun handleAddPerson() {
        var permissionsNotGranted = !checkPermission("android.permission.WRITE_CONTACTS")

        if (permissionsNotGranted) {
            if (!checkPermission("android.permission.WRITE_CONTACTS")) {
                requestPermission(
                        "android.permission.WRITE_CONTACTS",
                        144,
                        activity.getString(R.string.tPermissionContacts))
                return
            }
        }


        if (!permissionsNotGranted) {
            var bundle = Bundle()
            bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)

            goToContactEditScreen(bundle)
        }

    }

    fun saveLayoutState(isScreenFinishing: Boolean) {
        // Stores the first visible adapter position so restoreLayoutState can scroll back to it
        // when the screen is created again.
        save(CONTACT_TAB_LAYOUT_INDEX, mLinearLayoutManager.findFirstVisibleItemPosition())
    }

    fun restoreLayoutState() {
        // The stored value is read twice and must be an Int for the cast.
        if (restore(CONTACT_TAB_LAYOUT_INDEX) != null) {
            mLinearLayoutManager.scrollToPosition(restore(CONTACT_TAB_LAYOUT_INDEX) as Int)
        }
    }

    @MainThread
    override fun onNewMessage(bundle: Bundle, from: IScreenEnum) {
        super.onNewMessage(bundle, from)

        // Only messages from the contact root screen are handled.
        if (from == EScreenList.CONTACT_ROOT_SCREEN) {

            if (bundle.containsKey("SEARCH_VALUE_KEY")) {
                // Scrolling is stopped before the presenter filters the list with the new search
                // text.
                mPersonsList.stopScroll()
                val data = bundle.get("SEARCH_VALUE_KEY") as String
                presenter.initSearch(data)
                isSearchViewOpen = true
            }

            // Closing the search clears the filter and marks search as closed.
            if (bundle.containsKey("SEARCH_CLOSE_KEY")) {
                mPersonsList.stopScroll()
                presenter.initSearch("")
                isSearchViewOpen = false
            }

            // Clearing the search also empties the filter but keeps the search marked open.
            if (bundle.containsKey("SEARCH_CLEAR_KEY")) {
                presenter.initSearch("")
                isSearchViewOpen = true
            }

            // Runs after every root-screen message, so the add button and the indexer follow the
            // new search state.
            setVisibilities()
        }
    }


    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // On Android 8.0 and later a grant covers only the permission that was asked for, so
            // READ_CONTACTS is requested on its own after any granted request; its grant (999)
            // reloads the list as 140 does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestPermission("android.permission.READ_CONTACTS", 999, getString(R.string.tPermissionContacts))
            }

            when (requestCode) {
                // Code 140 is the permission button's request and 999 the separate READ_CONTACTS
                // request; both resubscribe the data provider and rebind the adapter.
                140, 999 -> {
                    presenter.setupDataProviderSubscription()
                    reloadDataScreen()
                }
                // Codes 143 and 144 repeat the delete or add action that asked for the permission.
                143 -> handleDeleteDialog()
                144 -> handleAddPerson()
                else -> {
                }
            }
        } else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // A denial is only logged, and the pending action is not resumed.
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }

    }
}
