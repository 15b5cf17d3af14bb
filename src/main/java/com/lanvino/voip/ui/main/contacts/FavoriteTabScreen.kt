/*
 * Shows the favorite contacts tab and sends every user action back to FavoriteTabPresenter.
 * onCreate builds the adapter over the presenter's list data and restores the saved scroll state.
 * onStart then binds the presenter's visibility flows and list flow to views through
 * mStartStopDisposables, and onStop unsubscribes the presenter. Taps either call a favorite
 * directly or open a call-options dialog, which comes back through a presenter event as
 * showDialog. Long presses open a popup menu. Missing READ_CONTACTS permission is requested with
 * code 150 from the error-state button or 151 from the add button, and only 151 retries the add
 * flow once granted.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.util.Consumer
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.array.ArrayListAdapter
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.tabscreen.FavoriteTabAdapter
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Screen which holds the list of favorite contacts.
 */
@Layout(R.layout.favorite_tab_screen_layout)
class FavoriteTabScreen : AbstractScreen<FavoriteTabPresenter>() {
    /**
     * Tag for the Log calls, such as the presenter event trace in onPresenterEvent.
     */
    private val TAG = "FavoriteTabScreen"

    /**
     * Bundle key under which onSaveState stores the layout manager state and onCreate reads it
     * back.
     */
    private val KEY_LAYOUT_MANAGER_STATE = "KEY_LAYOUT_MANAGER_STATE"


    @InjectView(R.id.favorite_list_add_button)
    @Clickable
    @ColorView(back= ESetting.ColorBrandDefault)
    private lateinit var mAddButton : FloatingActionButton

    /**
     * Error state shown when the presenter reports missing contacts permission; onCreate sets its
     * text and request button.
     */
    @InjectView(R.id.favorite_missing_permission_container)
    private lateinit var missingPermissionContainer: ViewGroup

    @InjectView(R.id.favorite_no_data_text_view)
    private lateinit var noDataTextView: TextView

    @InjectView(R.id.favorite_recycler)
    protected lateinit var recyclerView: FastScrollerRecyclerView

    /**
     * Built in onCreate, so onStart, which calls mAdapter.onStart, must run after onCreate.
     */
    private lateinit var mAdapter : FavoriteTabAdapter

    override fun getPresenterClass(): Class<FavoriteTabPresenter> = FavoriteTabPresenter::class.java

    /**
     * Id passed to showDialog for the call-options event and matched again in createDialog to
     * build that dialog.
     */
    private val FAVORITE_CALL_DIALOG_ID = 3
    private val UNDO_DELAY = 2500

    /**
     * Events of other types are ignored. The payload cast depends on the event: a Bundle for the
     * dialog, a FavoriteDataItem for undo and a String for the toast, so any other payload throws
     * ClassCastException.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is FavoriteTabPresenter.Events) {
            val e: FavoriteTabPresenter.Events = event.type as FavoriteTabPresenter.Events
            Log.i(TAG, "Presenter Event: " + e.name)
            when (e) {
                FavoriteTabPresenter.Events.FAVORITE_CALL_OPTION_DIALOG -> {
                    showDialog(FAVORITE_CALL_DIALOG_ID, event.data as Bundle)
                }

                FavoriteTabPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> {
                    // Throws if the presenter sends this event without an item.
                    val item: FavoriteDataItem = (event.data as FavoriteDataItem?)!!
                    val message = getString(R.string.tFavoriteRemoveSuccess, item.name)
                    // The undo bar captures the removed item, so tapping undo hands that same item
                    // back to presenter.undoFavoriteRemove.
                    getUndoAction()!!
                            .setButtonText(R.string.undo_action)
                            .setDuration(UNDO_DELAY)
                            .setListener(object : UndoActionView.UndoActionAdapter() {
                                override fun onUndoClicked() {
                                    presenter.undoFavoriteRemove(item)
                                }
                            })
                            .setMessageText(message)
                            .show(2)
                }

                FavoriteTabPresenter.Events.SHOW_TOAST -> {
                    toastShort(event.data as String)
                }

                else -> {
                }
            }
        }
    }

    /**
     * When the presenter says a choice is needed, it decides how to offer it, for example by
     * raising FAVORITE_CALL_OPTION_DIALOG; otherwise the favorite is called at once.
     */
    private fun itemClicked(item : FavoriteTabPresenter.Item) {
        if (presenter.shouldShowOptionCall(item.favorite)) {
            presenter.handleFavoriteOptionDialog(item.favorite)
        } else {
            presenter.directlyCallFavorite(item.favorite)
        }
    }

    private fun itemLongClicked(item: FavoriteTabPresenter.Item, view : View) {
        showOptionsDialog(view, item.favorite)
    }

    private fun showOptionsDialog(view : View, item : FavoriteDataItem) {
        // Runs on the inflated menu and removes whichever call entry doesn't apply. If no option
        // dialog is needed, the option-call entry goes and direct dial stays; otherwise direct
        // dial goes.
        val menuInitializer = Consumer<Menu?> {
            when(presenter.shouldShowOptionCall(item)) {
                false -> it!!.removeItem(R.id.favorite_option_call)
                else -> it!!.removeItem(R.id.favorite_dial)
            }
        }

        val menuItemClickListener = object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                when(menuItem!!.itemId) {
                    R.id.contact_option_remove_favorite -> presenter.deleteActiveItemFromFavorite(item)
                    R.id.favorite_dial -> presenter.directlyCallFavorite(item)
                    R.id.favorite_option_call -> presenter.handleFavoriteOptionDialog(item)
                }
                // Reports every click as handled, including ids that match no branch.
                return true
            }
        }

        showPopupMenu(R.menu.favorite_list_operations, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, menuInitializer, menuItemClickListener)
    }

    /**
     * Each subscription joins mStartStopDisposables. Each list emission invalidates the menu, so
     * updateMenuItems can re-check whether the clear-all item belongs.
     */
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        presenter.recyclerVisible.subscribeOnStart(mStartStopDisposables) { visible: Boolean -> recyclerView.setVisible(visible) }
        presenter.noDataTextVisible.subscribeOnStart(mStartStopDisposables) { visible: Boolean -> noDataTextView.setVisible(visible) }
        presenter.missingPermissionContainerVisible.subscribeOnStart(mStartStopDisposables) { visible -> missingPermissionContainer.setVisible(visible) }
        presenter.alphabetIndexerVisible.subscribeOnStart(mStartStopDisposables) { visible -> recyclerView.setAlphabetIndexerVisibility(visible) }
        presenter.listDataFlowable.subscribeOnStart(mStartStopDisposables) { invalidateMenu() }
        mAdapter.onStart(mStartStopDisposables)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // If the recycler has no layout manager, a null state is stored, and onCreate then
        // restores null.
        outState.putParcelable(KEY_LAYOUT_MANAGER_STATE, recyclerView.layoutManager?.onSaveInstanceState())
    }

    override fun onStop(screenFinishing: Boolean) {
        super.onStop(screenFinishing)
        // Ends the presenter subscription made in onStart.
        presenter.unsubscribe()
    }

    override fun getTitle(): String? {
        return getString(R.string.tContacts)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MultiStateViewHelper.setBriaTheme(recyclerView)

        // The adapter shares the presenter's listData and data. Long clicks pass along the pressed
        // view so the popup menu can anchor to it.
        mAdapter = FavoriteTabAdapter(getPresenter().listData, getPresenter().data, this::itemClicked) { item, view ->
            itemLongClicked(item, view)
        }

        recyclerView.setAdapter(mAdapter)
        // On a first creation savedInstanceState is null, so no scroll position is restored.
        recyclerView.getLayoutManager()?.onRestoreInstanceState(savedInstanceState?.getParcelable(KEY_LAYOUT_MANAGER_STATE))
        missingPermissionContainer.findViewById<TextView>(R.id.missing_permission_error_state_text_view).setText(R.string.tContactsListPermissionError)
        // Uses request code 150, which onRequestPermissionsResult doesn't branch on; a grant only
        // reaches the presenter through permissionsMayHaveChanged.
        missingPermissionContainer.findViewById<Button>(R.id.missing_permission_error_state_request_button).setOnClickListener {
            requestPermission(
                    Manifest.permission.READ_CONTACTS,
                    150,
                    getString(R.string.tContactsListPermissionRequestExplanation))
        }
    }

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.favorite_list_add_button) {
            handleAddPerson()
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == FAVORITE_CALL_DIALOG_ID) {
            // Both Bundle keys must be present; a missing favorite or number list throws at the !!
            // below.
            val favorite = data?.getParcelable<FavoriteDataItem>("KEY_FAVORITE_ITEM")
            val favoriteNumbers = data?.getParcelableArrayList<ArrayListItem>("KEY_FAVORITE_NUMBERS")
            return createFavoritesDialog(favorite!!, favoriteNumbers!!)
        }
        return super.createDialog(which, data)
    }

    private fun createFavoritesDialog(favorite: FavoriteDataItem, favoriteNumbers: List<ArrayListItem>) : Dialog {
        val dialog = AppCompatDialog(activity)
        dialog.setTitle(R.string.tFavoriteCallOptions)
        dialog.setContentView(R.layout.dialog_favorites_call_options)
        dialog.setCancelable(true)
        // May be null if the layout lacks the checkbox. The click handler below still dereferences
        // it with !!.
        val remember : CheckBox? = dialog.findViewById(R.id.fav_call_options_remember)
        // Any stored preferred action means the choice was remembered before
        if (favorite.preferredAction != 0 && remember != null) {
            remember.isChecked = true
        }
        val recyclerView : RecyclerView? = dialog.findViewById(R.id.fav_call_options_list)
        recyclerView?.setLayoutManager(PatchedLinearLayoutManager(activity))
        // The adapter wraps the same favoriteNumbers list, so a clicked position indexes straight
        // into it.
        val adapter = ArrayListAdapter(favoriteNumbers)
        adapter.setOnItemClickListener(object : OnRecyclerItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The dialog closes first. The row's secondaryText is used as the number to call;
                // the choice and remember flag are recorded before the call starts, and a row
                // without secondaryText throws at number!!.
                dialog.dismiss()
                val number: String? = favoriteNumbers[position].secondaryText
                val presenter: FavoriteTabPresenter = presenter
                presenter.updateFavoriteCallChoice(favorite, number, remember!!.isChecked())
                presenter.directlyCallFavorite(favorite, number!!)
            }
        })
        recyclerView?.setAdapter(adapter)
        return dialog
    }

    private fun handleAddPerson() {
        // With permission, the picker launch is posted to run later instead of starting inside the
        // click. Without it, request code 151 makes a later grant re-enter this method.
        if (checkPermission(Manifest.permission.READ_CONTACTS)) {
            post { showScreenForResult(EScreenList.FAVORITES_PICKER) }
        } else {
            requestPermission(Manifest.permission.READ_CONTACTS,
                    151,
                    activity.getString(R.string.tPermissionContacts)
            )
        }
    }

    @MainThread
    override fun onNewMessage(msg: Bundle, sender: IScreenEnum) {
        super.onNewMessage(msg, sender)

        // Only the contact root screen can trigger clear-all. The key's presence is enough, and
        // its value is never read.
        if (sender == EScreenList.CONTACT_ROOT_SCREEN) {
            if (msg.containsKey("CLEAR_ALL_FAVORITES")) {
                getPresenter().clearAllFavorites()
            }
        }
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        // The cast throws ClassCastException for any IScreenEnum that isn't an EScreenList.
        when (whichScreen as EScreenList) {
            // Tablets get a popup anchored on the add button, with arrow and background in the
            // decoded toolbar color. Other devices get a dialog with style 4.
            EScreenList.FAVORITES_PICKER -> return if (isInTabletMode()) {
                val toolbarColor = getPresenter().getToolbarColor()
                val color: Int = Coloring.decodeColor(toolbarColor)
                ScreenHolderDialog.builder(activity)
                        .screen(EScreenList.FAVORITES_PICKER)
                        .anchorView(mAddButton)
                        .arrowColor(color)
                        .backgroundColor(color)
                        .bundle(data)
                        .build()
            } else {
                ScreenHolderDialog.builder(activity)
                        .screen(EScreenList.FAVORITES_PICKER)
                        .style(4)
                        .bundle(data)
                        .build()
            }
            else -> return super.createDialogForResult(whichScreen, data)
        }
    }

    override fun updateMenuItems(menu: Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)

        // Checks only on a null or empty key and the two inflation keys. With an empty favorites
        // list the clear item is removed, and any other key leaves the menu as the base class left
        // it.
        if (TextUtils.isEmpty(updateKey)
                || "MENU_INFLATION_NORMAL".equals(updateKey)
                || "MENU_INFLATION_UPDATE".equals(updateKey)) {
            if (getPresenter().listData.items.isEmpty()) {
                menu.removeItem(R.id.mi_favorites_clear)
            }
        }
    }

    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and only request 151 acts on a grant. An empty result
        // array skips both branches, but the presenter is still told below.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 151) {
                handleAddPerson()
            }
        } else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }
        presenter.permissionsMayHaveChanged()
    }
}
