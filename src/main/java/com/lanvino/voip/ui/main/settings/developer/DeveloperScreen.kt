/*
 * Developer options screen that builds one of two demo lists in a RecyclerView, chosen by
 * mRunningMode: an iconized list backed by the presenter's data provider, or a contact list backed
 * by a ContactDataProvider and filtered through the elevated search field. onCreate wires the
 * views and builds the list, onStart asks the contact provider for data, and onStop cleans up
 * whichever adapter is active and hides a visible undo bar. In contact mode the provider listener
 * moves the MultiStateView between the loading, empty and content states. Menu items scroll the
 * list, toggle selection keeping, open search, navigate to other developer screens or show the
 * feature switcher, and a button inserts fake PTT call log rows.
 */
package com.lanvino.voip.ui.main.settings.developer

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.annotation.MainThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.customelements.internal.views.indexer.DragListener
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.adapters.ContactSearchListAdapter
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.dialogs.FeatureSwitcherDialog
import com.lanvino.common.util.t9.ContactDataItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.ElevatedSearchHandler
import com.kennyc.view.MultiStateView

@Layout(R.layout.developer_screen)
@Menu(R.menu.developer_screen_menu)
class DeveloperScreen: AbstractScreen<DeveloperScreenPresenter>() {

    /**
     * Source-only marker for fields that hold one of the companion mode constants
     * (ICONIZED_LIST_ADAPTER or CONTACT_LIST_ADAPTER); it has no runtime effect.
     */
    @kotlin.annotation.Retention(AnnotationRetention.SOURCE)
    annotation class RunningMode

    /**
     * Callbacks from the contact provider: a load start shows the loading state, and a finished
     * load refreshes the adapter before picking the empty or content state. The listener is kept
     * in a field, so the screen holds its own reference to the object it hands to
     * attachWeakListener.
     */
    private val mDataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoading() {
            switchToLoadingState()
        }

        override fun onDataLoaded(isEmpty: Boolean) {
            // The isEmpty argument is not used here, because switchToLoadedState works out
            // emptiness from the adapter's provider.
            mContactsAdapter!!.notifyDataChanged()
            switchToLoadedState()
        }
    }

    private var mAdapter: IconizedListAdapter? = null
    private var mContactsAdapter: AbstractRecyclerAdapter<ContactDataItem,*>? = null
    /**
     * Starts at ICONIZED_LIST_ADAPTER (0) and decides which list onCreate builds, whether onStart
     * filters contacts, which adapter onStop cleans up and which menu items updateMenuItems
     * removes.
     */
    @RunningMode
    private var mRunningMode = 0

    private var mContactDataProvider: ContactDataProvider? = null
    private var mBtnClickMe: Button? = null
    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null

    private var mMultiStateHelper: MultiStateViewHelper? = null
    private var mScroller: IndexLettersView? = null
    private var mElevatedSearchHandler: ElevatedSearchHandler? = null

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first button only triggers a contacts count, and the second inserts fake PTT call
        // history.
        mBtnClickMe = layout.findViewById(R.id.developer_screen_btn_click_me)
        mBtnClickMe!!.setOnClickListener { btnClickMeClicked() }
        layout.findViewById<Button>(R.id.developer_screen_btn_lucky_mobile)
            .setOnClickListener (object : View.OnClickListener {
                override fun onClick(view: View) {
                    addFakePttCallHistory()
                }
            })

        mMultiStateHelper = MultiStateViewHelper(layout as View)
        mRecyclerView = mMultiStateHelper!!.recyclerView
        mScroller = mMultiStateHelper!!.indexLettersView

        // The layout manager is attached before either list is built, because the click, drag and
        // menu handlers scroll through mLayoutManager.
        mRecyclerView!!.setHasFixedSize(true)
        mLayoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mRecyclerView!!.layoutManager = mLayoutManager

        // This must be created before initContactList runs, because that method registers its text
        // watcher on this handler.
        mElevatedSearchHandler = ElevatedSearchHandler(activity, this)

        when (mRunningMode) {
            ICONIZED_LIST_ADAPTER -> initIconizedList()
            CONTACT_LIST_ADAPTER -> initContactList()
        }
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Only contact mode has a provider to load; the empty filter requests data each time the
        // screen starts, and the result comes back through mDataProviderListener.
        if (mRunningMode == CONTACT_LIST_ADAPTER) {
            mContactDataProvider!!.filterData("")
        }
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Releases the adapter of the active mode, and a visible undo bar is hidden so it does not
        // outlive the screen.
        when (mRunningMode) {
            ICONIZED_LIST_ADAPTER -> mAdapter!!.cleanup()
            CONTACT_LIST_ADAPTER -> mContactsAdapter!!.cleanup()
        }
        if (undoAction != null && !undoAction!!.isHidden) {
            undoAction!!.hide(true)
        }
    }

    /**
     * Builds the presenter-backed iconized list: the first row runs a settings benchmark, other
     * taps scroll or delete, long taps move a row down, and the index bar drags the list.
     */
    private fun initIconizedList() {
        presenter.initData()
        mAdapter = IconizedListAdapter()
        val SCROLL = 0
        val DELETE = 1
        mAdapter!!.setOnItemClickListener(object : OnRecyclerItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The row at position 0 acts as a benchmark trigger instead of a normal item.
                if (position == 0) {
                    presenter.doSettingsBenchmark()
                    return
                }
                when (SCROLL) {
                    SCROLL -> {
                        // Scrolls so that the row two places past the tapped one is targeted; for
                        // example, tapping row 5 scrolls toward row 7.
                        mLayoutManager!!.smoothScrollToPosition(mRecyclerView, null, position + 2)
                    }
                    DELETE -> {
                        // Keeps the removed item and its position so the undo action can put it
                        // back in the same place; any undo bar already shown is hidden before the
                        // new one is set up.
                        val iItem = presenter.dataProvider.getItemAt(position)
                        presenter.removeItemAt(position)
                        mAdapter!!.notifyItemRemoved(position)
                        if (!undoAction!!.isHidden) {
                            undoAction!!.hide(true)
                        }
                        undoAction!!.setMessageText(R.string.tPlaceholderUndoAction)
                            .setListener(object : UndoActionView.UndoActionListener {
                                override fun onUndoClicked() {
                                    Toast.makeText(activity, "Reverting.. index: $position", Toast.LENGTH_SHORT).show()
                                    presenter.addItemAt(position, iItem)
                                    mAdapter!!.notifyItemInserted(position)
                                    mRecyclerView!!.invalidate()
                                }

                                override fun onUndoHidden() {
                                    Toast.makeText(activity, "Item permanently deleted, index: $position", Toast.LENGTH_SHORT).show()
                                }
                            })
                            .show(1)
                    }
                }
            }
        })
        mAdapter!!.setOnItemLongClickListener(object : OnRecyclerItemLongClickListener {
            override fun onItemLongClick(itemView: View, position: Int) {
                val iItem = presenter.dataProvider.getItemAt(position)
                // Moves the item two places down only when at least three rows follow it. With 10
                // items, position 6 passes (9 <= 9) and moves to 8, while position 7 fails (10 <=
                // 9) and nothing changes.
                if (position + 3 <= presenter.dataProvider.itemsCount - 1) {
                    presenter.removeItemAt(position)
                    presenter.addItemAt(position + 2, iItem)
                    mAdapter!!.notifyItemMoved(position, position + 2)
                }
            }
        })
        mAdapter!!.setIconColor(ICON_COLOR)
        // Math.random() is compared with 0.5 separately for colored icons and for showing icons,
        // so each display option is picked independently about half the time.
        mAdapter!!.setUseColoredIcons(Math.random() > FIFTY_PERCENT)
        mAdapter!!.setDataProvider(presenter.dataProvider)
        mAdapter!!.setShowIcons(Math.random() > FIFTY_PERCENT)
        mRecyclerView!!.adapter = mAdapter
        mScroller!!.setDragListener(object : DragListener {
            override fun onFingerDrag(posY: Float) {
                // Scales the drag position by the item count and floors it to get a row; for
                // example, posY 0.5 with 40 items scrolls to row 20.
                mLayoutManager!!.scrollToPosition(Math.floor((posY * presenter.dataProvider.itemsCount).toDouble()).toInt())
            }
        })
        // The iconized list is shown as content at once, with no loading phase.
        mMultiStateHelper!!.multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT)
    }

    /**
     * Builds the contact search list, where each text change in the search field re-filters the
     * provider and the provider listener updates the view state.
     */
    private fun initContactList() {
        val context = this.activity
        context.resources.getDimensionPixelSize(R.dimen.list_item_size)
        mContactsAdapter = ContactSearchListAdapter(mRecyclerView!!, null)
        mContactDataProvider = ContactDataProvider(activity, BriaGraph.contactsDB)

        mContactDataProvider!!.attachWeakListener(mDataProviderListener)
        mContactsAdapter!!.setDataProvider(mContactDataProvider)
        mRecyclerView!!.adapter = mContactsAdapter
        mElevatedSearchHandler!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mContactDataProvider!!.filterData(s)
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Item ids 0 and 1 step the list by three rows. The keep and remove selection items both flip
     * the adapter flag and then invalidate the menu, so updateMenuItems shows the opposite item.
     * Every click is also passed to the superclass, and its result is returned.
     */
    @MainThread
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            0, 1 -> moveLayoutManager(item.itemId)
            R.id.developer_screen_menu_keep_selection, R.id.developer_screen_menu_remove_selection -> {
                mAdapter!!.setKeepSelection(!mAdapter!!.keepSelection)
                invalidateMenu()
            }
            R.id.developer_screen_menu_search -> if (!mElevatedSearchHandler!!.isOpen) mElevatedSearchHandler!!.open()
            R.id.developer_screen_menu_settings -> mCoordinator.flow().goTo(EScreenList.DEVELOPER_SETTINGS)
            R.id.developer_screen_menu_settings_viewer -> mCoordinator.flow().goTo(EScreenList.SETTINGS_VIEWER)
            R.id.developer_screen_menu_features -> FeatureSwitcherDialog(activity).show()
        }
        return super.onMenuItemClick(item)
    }

    /**
     * Takes the adapter position of the top visible child, moves it by +3 (id 0) or -3 (id 1),
     * clamps it into 0 to itemsCount-1 and smooth-scrolls there. With 10 items and top row 8, id 0
     * gives 11, which is clamped to 9.
     */
    private fun moveLayoutManager(id: Int) {
        val topView = mRecyclerView!!.getChildAt(0)
        val currentScroll = mRecyclerView!!.getChildAdapterPosition(topView)
        var newPosition = when (id) {
            0 -> currentScroll + 3
            1 -> currentScroll - 3
            else -> -1
        }
        // a negative target falls back to the first item
        newPosition = if (newPosition < 0) {
            0
        } else if (newPosition >= presenter.dataProvider.itemsCount) {
            presenter.dataProvider.itemsCount - 1
        } else {
            newPosition
        }
        // Guards against an empty provider: with 0 items the clamp gives -1 or 0, both fail this
        // check, and no scroll happens.
        if (newPosition >= 0 && newPosition < presenter.dataProvider.itemsCount) {
            mLayoutManager!!.smoothScrollToPosition(mRecyclerView, null, newPosition)
        }
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Iconized mode drops search and shows only the selection item that fits the current flag;
        // contact mode keeps search and drops both selection items.
        if (mRunningMode == ICONIZED_LIST_ADAPTER) {
            menu.removeItem(R.id.developer_screen_menu_search)
            if (mAdapter != null && mAdapter!!.keepSelection) {
                menu.removeItem(R.id.developer_screen_menu_keep_selection)
            } else {
                menu.removeItem(R.id.developer_screen_menu_remove_selection)
            }
        } else {
            menu.removeItem(R.id.developer_screen_menu_keep_selection)
            menu.removeItem(R.id.developer_screen_menu_remove_selection)
        }
    }

    private fun switchToLoadingState() {
        mMultiStateHelper!!.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING)
    }

    /**
     * Chooses empty or content from the provider's item count rather than from the load callback
     * argument, and does nothing while the adapter has no provider.
     */
    private fun switchToLoadedState() {
        if (mContactsAdapter!!.dataProvider == null) {
            return
        }
        val isEmpty = mContactsAdapter!!.dataProvider!!.itemsCount == 0
        mMultiStateHelper!!.multiStateView.setViewState(
            if (isEmpty) MultiStateView.VIEW_STATE_EMPTY else MultiStateView.VIEW_STATE_CONTENT)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun getPresenterClass(): Class<out DeveloperScreenPresenter> {
        return DeveloperScreenPresenter::class.java
    }

    override fun getTitle(): String? {
        return getString(R.string.tDeveloperOptions)
    }

    private fun btnClickMeClicked() {
        // The returned count is discarded.
        BriaGraph.contactsApi.count()
    }

    /**
     * Enables remote sync, copies the generic SmsApi template with fixed names and a sync server,
     * and creates the account. The method then throws unconditionally with a message asking for a
     * password to be set.
     */
    @Throws(Throwable::class)
    private fun setUpLuckySmsApiAccount() {
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, true)
        val genericTemplate = BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.SmsApi)
        val accountTemplate = AccountTemplate(genericTemplate.id, genericTemplate)
        accountTemplate.set(EAccountSetting.AccountName, "Sms Api")
        accountTemplate.set(EAccountSetting.DisplayName, "Sms Api")
        accountTemplate.set(EAccountSetting.UserName, "demo_user")
        accountTemplate.set(EAccountSetting.RemoteSyncSupported, true)
        accountTemplate.set(EAccountSetting.RemoteSyncEnabled, true)
        accountTemplate.set(EAccountSetting.RemoteSyncServer, "wss://sync.example:8889/sync/sock/sync.example/demo_user@sync.example?uuid=UUID_PLACEHOLDER")

        BriaGraph.accounts.createAccount(accountTemplate)
        throw RuntimeException("set password first!")
    }

    /**
     * Registers two branded templates, a SIP one with id "abc" and an XMPP one with id "abc2", on
     * the settings template provider.
     */
    private fun addBrandedAccountTemplates() {
        val template = AccountTemplate("abc")
        template.accountType = EAccountType.Sip
        template.templateType = EAccTemplateType.Branded
        template.name = "brand sip"
        BriaGraph.settings.accountTemplatesProvider.addAccountTemplate(template)

        val template2 = AccountTemplate("abc2")
        template2.accountType = EAccountType.Xmpp
        template2.templateType = EAccTemplateType.Branded
        template2.name = "brand xmpp"

        BriaGraph.settings.accountTemplatesProvider.addAccountTemplate(template2)
    }

    /**
     * Each of the 10 passes inserts two identical missed-call entries, 20 rows in total; even
     * passes use one-to-one sessions and odd passes use one-to-many. blockingGet holds the calling
     * click thread until each insert finishes.
     */
    private fun addFakePttCallHistory() {
        val pttCallLog = BriaGraph.pttCallLog
        for (i in 1..10) {
            pttCallLog.add(PttCallLogEntity(
                owner = BriaGraph.settings.getStr(ESetting.ProvisioningUsername),
                sessionType = if (i % 2 == 0) PttSessionType.ONE_TO_ONE else PttSessionType.ONE_TO_MANY,
                callType = PttCallType.MISSED,
                remoteId = "ID $i",
                remoteDisplayName = "DISPLAY NAME $i"
            )).blockingGet()
            pttCallLog.add(PttCallLogEntity(
                owner = BriaGraph.settings.getStr(ESetting.ProvisioningUsername),
                sessionType = if (i % 2 == 0) PttSessionType.ONE_TO_ONE else PttSessionType.ONE_TO_MANY,
                callType = PttCallType.MISSED,
                remoteId = "ID $i",
                remoteDisplayName = "DISPLAY NAME $i"
            )).blockingGet()
        }
    }


    companion object {
        /**
         * Values for mRunningMode, compared in onCreate, onStart, onStop and updateMenuItems.
         */
        private const val ICONIZED_LIST_ADAPTER = 0
        private const val CONTACT_LIST_ADAPTER = 1
        val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        /**
         * Threshold for the random icon options in initIconizedList.
         */
        private const val FIFTY_PERCENT = 0.5
        private const val ICON_COLOR = -0xcdcdce
    }
}
