/*
 * Shows the buddy tab, which is a list of buddies (flat or grouped) above a panel of pending buddy
 * requests, and routes taps, menu picks and dialogs to the presenter and the screen coordinator.
 * onCreate builds the views and calls setupUIScreen. That method creates an adapter matching the
 * presenter's active data provider, starts the provider subscription and rewires click streams and
 * listeners to the new adapter. Presenter events, messages from the contacts root screen and
 * permission results all come back here, and most end in setVisibilities. The presenter is
 * subscribed in onStart and unsubscribed in onStop, and each Rx subscription is disposed before it
 * is renewed and in onDestroy.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.providers.BuddyDataProvider
import com.lanvino.common.controller.contacts.buddy.providers.BuddyGroupDataProvider
import com.lanvino.common.controller.presence.IPresenceMatcherAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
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
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter
import com.lanvino.common.uireusable.adapters.BuddyRequestAdapter
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

/**
 * Open and generic over the presenter type, with setVisibilities, showOptionsDialog and
 * handleAddPerson as the open members a subclass may override.
 */
@Layout(R.layout.buddy_tab_screen_layout)
open class BuddyTabScreen<Presenter : BuddyTabPresenter> : AbstractScreen<Presenter>() {
    private val TAG = BuddyTabScreen::class.java.getSimpleName()

    /**
     * Either a BuddyGroupAdapter or a GenericPersonAdapter, chosen by initAdapter from the active
     * data provider and replaced on every setupUIScreen, so each use checks its type. It must be
     * assigned before any presenter event or notifyDataSetChanged reaches it, or the lateinit
     * access throws.
     */
    protected lateinit var mAdapter: RecyclerView.Adapter<*>

    /**
     * Dialog ids passed to showDialog and matched in createDialog; the two ids differ so that each
     * builds its own dialog.
     */
    private val SURE_DELETE_DIALOG_ID = 1
    private val CONTACT_EDIT_OVERLAY = 13500418
    /**
     * Set while the contacts root screen reports an open search. It hides the request panel, the
     * add button and the alphabet indexer, and it forces the flat list.
     */
    private var isSearchViewOpen: Boolean = false
    /**
     * Built in onCreate from the screen layout; it supplies the list view, the state switcher and
     * the no-data text.
     */
    private lateinit var mMultiStateHelper: MultiStateViewHelper

    /**
     * A tap goes through onClick to handleAddPerson; setVisibilities hides the button while a
     * search is open.
     */
    @InjectView(R.id.buddy_list_add_button)
    @Clickable
    @ColorView(back = ESetting.ColorBrandDefault)
    private var mAddButton: FloatingActionButton? = null

    /**
     * Not injected: it is taken from mMultiStateHelper in onCreate, and the current adapter is
     * attached to it at the end of each reloadDataScreen.
     */
    protected lateinit var mPersonsList: FastScrollerRecyclerView

    @InjectView(R.id.buddy_request_recycler)
    protected lateinit var mBuddyRequestRecycler: RecyclerView

    @InjectView(R.id.buddy_request_root_container)
    private lateinit var mBuddyRequestRootContainer: RelativeLayout

    /**
     * Its visibility follows the presenter alone, unlike the request panel, which also hides
     * during search.
     */
    @InjectView(R.id.buddy_requests_button_container)
    @Clickable
    private var mBuddyRequestsButtons: LinearLayout? = null

    @InjectView(R.id.buddy_requests_button_accept_all)
    @Clickable
    private var mButtonAcceptAll: Button? = null

    @InjectView(R.id.buddy_requests_button_decline_all)
    @Clickable
    private var mButtonDeclineAll: Button? = null

    /**
     * Created once in initBuddyRequestUI and kept across list-mode switches; reloadDataScreen
     * renews only its click subscriptions.
     */
    protected lateinit var mBuddyRequestAdapter: BuddyRequestAdapter

    /**
     * Subscriptions to the request adapter's click and long-click streams; both open the request
     * actions screen.
     */
    private var mBuddyRequestClickDisposable: Disposable? = null
    private var mBuddyRequestLongClickDiposable: Disposable? = null

    protected lateinit var mLinearLayoutManager: PatchedLinearLayoutManager

    /**
     * Subscriptions to the grouped adapter's child streams. They end up null while the flat
     * adapter is active, because the safe cast yields no observable.
     */
    private var mChildClickDescDisposable: Disposable? = null
    private var mChildLongClickDisposable: Disposable? = null

    /**
     * The row view last tapped or long-pressed. showOptionsDialog anchors its popup to it and does
     * nothing while it is null.
     */
    var mActiveItemView: View? = null

    /**
     * Holds the SIP account whose add flow stopped for the WRITE_CONTACTS request, so the
     * permission result can resume it; it is cleared as soon as it is read.
     */
    private var mPendingSipAccount: Account? = null

    /**
     * Ignores events whose type is not a BuddyTabPresenter.Events. Item events carry a Bundle with
     * CHILD_INDEX, plus PARENT_INDEX for the grouped adapter. SHOW_IM_CONVERSATION carries the
     * Bundle handed to the conversation screen, and SHOW_TOAST carries the message string.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is BuddyTabPresenter.Events) {
            (event.type as BuddyTabPresenter.Events).also {
                Log.i(TAG, "Presenter Event: " + it.name)

                when (it) {
                    BuddyTabPresenter.Events.SETUP_VISIBILITY -> setVisibilities()
                    BuddyTabPresenter.Events.UPDATE_ALL_DATA -> notifyDataSetChanged()
                    // With PARENT_INDEX 2 and CHILD_INDEX 5, the grouped adapter gets both
                    // indices, while the flat adapter redraws adapter position 5 and never reads
                    // the parent index.
                    BuddyTabPresenter.Events.UPDATE_ITEM -> {
                        if (mAdapter is BuddyGroupAdapter) {
                            (mAdapter as BuddyGroupAdapter).notifyChildChanged((event.data as Bundle).getInt(PARENT_INDEX),
                                    (event.data as Bundle).getInt(CHILD_INDEX))
                        } else {
                            mAdapter.notifyItemChanged((event.data as Bundle).getInt(CHILD_INDEX))
                        }
                    }

                    // After the removal is announced, setVisibilities runs, so removing the last
                    // item can switch the screen to its empty state.
                    BuddyTabPresenter.Events.REMOVED_ACTIVE_ITEM -> {
                        if (mAdapter is BuddyGroupAdapter) {
                            (mAdapter as BuddyGroupAdapter).notifyChildRemoved((event.data as Bundle).getInt(PARENT_INDEX), (event.data as Bundle).getInt(CHILD_INDEX))
                        } else {
                            mAdapter.notifyItemRemoved((event.data as Bundle).getInt(CHILD_INDEX))
                        }
                        setVisibilities()
                    }

                    BuddyTabPresenter.Events.SHOW_IM_CONVERSATION -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)

                    BuddyTabPresenter.Events.SHOW_TOAST -> toastShort(event.data as String)
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * One instance serves both click and long-click on the flat adapter. It is handed over again
     * on each reload because the adapter is rebuilt.
     */
    private val mPersonItemClickListener = PersonOnClickListener() //same as longclick

    /**
     * Returns the BuddyTabPresenter class whatever the Presenter type argument is; the cast is not
     * checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<Presenter> {
        return BuddyTabPresenter::class.java as Class<Presenter>
    }

    /**
     * Recomputes all visibility from presenter state and isSearchViewOpen, so it can be called
     * after any change. Loading takes priority over empty: a provider that is still loading shows
     * the loading text even if it has no items yet. It ends with invalidateMenu, so the menu is
     * rebuilt against the same state.
     */
    open fun setVisibilities() {
        var presenter = presenter as BuddyTabPresenter

        val buddyRequestsIsVisible = presenter.isBuddyRequestRecyclerContainerVisible() && !isSearchViewOpen

        mBuddyRequestRootContainer.setVisibility(if (buddyRequestsIsVisible) View.VISIBLE else View.GONE)
        mBuddyRequestsButtons?.setVisibility(if (presenter.isBuddyRequestButtonsContainerVisible()) View.VISIBLE else View.GONE)
        if (isSearchViewOpen) {
            mAddButton?.setVisible(false)
        } else {
            mAddButton?.setVisible(true)
        }
        // view states: 3 = loading, 2 = empty, 0 = content
        if (presenter.isDataProviderLoading) {
            mMultiStateHelper.getMultiStateView().setViewState(3)
            mMultiStateHelper.getNoDataView().text = presenter.loadingString
        } else if (presenter.isDataProviderEmpty) {
            mMultiStateHelper.getMultiStateView().setViewState(2)
            mMultiStateHelper.getNoDataView().text = presenter.errorDataString
        } else {
            mMultiStateHelper.getMultiStateView().setViewState(0)
        }

        // The alphabet indexer shows only in the flat list with no open search, and only when
        // getAlphabetStringSize returns more than 10. For example, 11 shows it and 10 hides it.
        if (presenter.isGroupView || isSearchViewOpen) {
            mMultiStateHelper.getFastScrollerRecyclerView().setAlphabetIndexerVisibility(false)
        } else if (mMultiStateHelper.getFastScrollerRecyclerView().getAlphabetStringSize() > 10) {
            mMultiStateHelper.getFastScrollerRecyclerView().setAlphabetIndexerVisibility(true)
        } else {
            mMultiStateHelper.getFastScrollerRecyclerView().setAlphabetIndexerVisibility(false)
        }
        invalidateMenu()
    }

    /**
     * In tablet mode the edit screen opens inside an overlay dialog that createDialog builds from
     * the same bundle. Otherwise the coordinator navigates to it.
     */
    fun goToContactEditScreen(bundle: Bundle) {
        if (isInTabletMode()) {
            showDialog(CONTACT_EDIT_OVERLAY, bundle)
        } else {
            mCoordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    /**
     * Shows the buddy operations menu anchored to the active row, and picks come back through
     * onMenuItemClick. Copying the mutable property to a local lets the null check smart-cast it.
     */
    open fun showOptionsDialog() {
        val activeItemView = mActiveItemView
        if (activeItemView != null) {
            showPopupMenu(R.menu.buddy_list_operations,
                    activeItemView, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
        }
    }

    /**
     * Key under which saveLayoutState stores the first visible list position and
     * restoreLayoutState reads it.
     */
    val BUDDY_TAB_LAYOUT_INDEX = "BUDDY_TAB_LAYOUT_INDEX"

    /**
     * Wires the current mAdapter and the request adapter to this screen, then refreshes and
     * attaches the adapter. Each old subscription is disposed before the new one is made, so
     * repeated calls from switchUI leave one handler per stream. Only the listener pair or the
     * child-stream pair takes effect, because the safe casts skip whichever adapter type is not in
     * use.
     */
    fun reloadDataScreen() {
        (mAdapter as? GenericPersonAdapter)?.setOnItemClickListener(mPersonItemClickListener)
        (mAdapter as? GenericPersonAdapter)?.setOnItemLongClickListener(mPersonItemClickListener)

        mChildClickDescDisposable?.dispose()
        // Stores the click descriptor in the presenter before opening details, because
        // showDetailsScreen reads the active person from the presenter.
        mChildClickDescDisposable = (mAdapter as? BuddyGroupAdapter)?.childClickObservable?.subscribeBy(onError = {
            Log.e(TAG, "mChildClickDescDisposable error", it)
        }, onComplete = {
            Log.w(TAG, "mChildClickDescDisposable complete")
        }, onNext = {
            presenter.storeBuddyClickDescriptor(it)
            mActiveItemView = it.view
            showDetailsScreen()
        })

        mChildLongClickDisposable?.dispose()
        // Long-press options are phone-only. In tablet mode the event is dropped without storing
        // the descriptor.
        mChildLongClickDisposable = (mAdapter as? BuddyGroupAdapter)?.childLongClickObservable?.subscribeBy(onError = {
            Log.e(TAG, "mChildLongClickDisposable error", it)
        }, onComplete = {
            Log.w(TAG, "mChildLongClickDisposable complete")
        }, onNext = {
            if (!isInTabletMode()) {
                presenter.storeBuddyClickDescriptor(it)
                mActiveItemView = it.view
                showOptionsDialog()
            }
        })

        mBuddyRequestClickDisposable?.dispose()
        // A tap or long-press on a request calls setActiveItemPosition with 0 and the emitted
        // value. It then opens the request actions screen for a result, passing the presenter's
        // request data.
        mBuddyRequestClickDisposable = mBuddyRequestAdapter.buddyRequestsClickObservable.subscribeBy(onError = {
            Log.e(TAG, "mBuddyRequestClickDisposable error", it)
        }, onComplete = {
            Log.w(TAG, "mBuddyRequestClickDisposable complete")
        }, onNext = {
            presenter.setActiveItemPosition(0, it)
            showScreenForResult(EScreenList.BUDDY_REQUEST_ACTIONS, 8, presenter.buddyRequestData)
        })

        mBuddyRequestLongClickDiposable?.dispose()
        mBuddyRequestLongClickDiposable = mBuddyRequestAdapter.buddyRequestsLongClickObservable.subscribeBy(onError = {
            Log.e(TAG, "mBuddyRequestLongClickDiposable error", it)
        }, onComplete = {
            Log.w(TAG, "mBuddyRequestLongClickDiposable complete")
        }, onNext = {
            presenter.setActiveItemPosition(0, it)
            showScreenForResult(EScreenList.BUDDY_REQUEST_ACTIONS, 8, presenter.buddyRequestData)
        })

        notifyDataSetChanged()
        mPersonsList.setAdapter(mAdapter)
    }

    /**
     * Subscribes the presenter to this screen on each start, and onStop undoes it, so presenter
     * events arrive only between the two.
     */
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
    }

    fun saveLayoutState(isScreenFinishing: Boolean) {
        // Uses the first visible adapter position from the layout manager, which is the value
        // restoreLayoutState scrolls back to.
        save(BUDDY_TAB_LAYOUT_INDEX, mLinearLayoutManager.findFirstVisibleItemPosition())
    }

    /**
     * Scrolls back only when a position was saved; for example, a saved 12 scrolls item 12 into
     * view. It runs at the end of onCreate, after the adapter is attached.
     */
    fun restoreLayoutState() {
        if (restore(BUDDY_TAB_LAYOUT_INDEX) != null) {
            val itemToScroll: Int = restore(BUDDY_TAB_LAYOUT_INDEX) as Int
            mLinearLayoutManager.scrollToPosition(itemToScroll)
        }
    }

    /**
     * The grouped adapter adds its own state to the bundle, and the flat adapter adds nothing
     * extra.
     */
    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        (mAdapter as? BuddyGroupAdapter)?.onSaveInstanceState(stateBundle)
    }

    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
        // Restoring the grouped adapter's state goes through post instead of running inline.
        post {
            (mAdapter as? BuddyGroupAdapter)?.onRestoreInstanceState(stateBundle)
        }
    }

    /**
     * Saves the scroll position before unsubscribing the presenter.
     */
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        saveLayoutState(finishing)
        presenter.unsubscribe()
    }

    override fun getTitle(): String? {
        return getString(R.string.tSwitchToBuddies)
    }

    /**
     * The request adapter must exist before setupUIScreen reaches reloadDataScreen, which
     * subscribes to its click streams. The layout manager is set before the adapter is attached,
     * and the scroll restore runs last, once the adapter is in place.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        mMultiStateHelper = MultiStateViewHelper(layout as View, activity)
        mPersonsList = mMultiStateHelper.getFastScrollerRecyclerView()
        mLinearLayoutManager = PatchedLinearLayoutManager(activity)
        mPersonsList.setLayoutManager(mLinearLayoutManager)
        initBuddyRequestUI()
        setupUIScreen()
        restoreLayoutState()
    }

    @Suppress("UNCHECKED_CAST")
    private fun initBuddyRequestUI() {
        // The request adapter keeps the presenter's request provider for the screen's lifetime;
        // only the main list adapter is rebuilt on mode switches.
        val provider = presenter.buddyRequestDataProvider as IContactActionDataProvider<IPersonListItem>
        mBuddyRequestAdapter = BuddyRequestAdapter(mBuddyRequestRecycler, provider)
        mBuddyRequestRecycler.adapter = mBuddyRequestAdapter
    }

    /**
     * A group provider gets a BuddyGroupAdapter over its data, and a plain buddy provider gets a
     * GenericPersonAdapter, which uses single selection in tablet mode. Both kinds then receive
     * the presenter's presence matcher.
     */
    @Suppress("UNCHECKED_CAST")
    private fun initAdapter() {
        if (presenter.activeDataProvider is BuddyGroupDataProvider) {
            mAdapter = BuddyGroupAdapter(mPersonsList, (presenter.activeDataProvider as BuddyGroupDataProvider).data)
        } else if (presenter.activeDataProvider is BuddyDataProvider) {
            mAdapter = GenericPersonAdapter(mPersonsList)

            (mAdapter as GenericPersonAdapter).setDataProvider(presenter.activeDataProvider as ISimpleDataProvider<IPersonListItem>)

            if (isInTabletMode) {
                (mAdapter as AbstractMultiSelectRecyclerAdapter<*, *>).setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single);
            }
        }
        (mAdapter as IPresenceMatcherAdapter).setPresenceMatcher(presenter.getPresenceMatcher());
    }

    /**
     * Must run after the presenter has chosen its data provider, because the adapter is built from
     * it. The subscription then starts, and the new adapter is wired and attached.
     */
    fun setupUIScreen() {
        initAdapter()
        presenter.startDataProviderSubscription()
        reloadDataScreen()
    }

    /**
     * Recomputes visibility each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * The add button starts the add flow, and the two request buttons act on all pending requests
     * at once through the presenter.
     */
    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.buddy_list_add_button -> handleAddPerson()

            R.id.buddy_requests_button_accept_all -> presenter.acceptAllBuddyRequests()

            R.id.buddy_requests_button_decline_all -> presenter.declineAllBuddyRequests()

            else -> {
            }
        }
    }

    /**
     * Builds either the tablet edit overlay around the contact edit screen with the given bundle
     * or the delete confirmation; any other id falls back to the base class. The confirmation
     * cannot be cancelled from outside its buttons, and only Yes calls deleteActiveItem.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(4)
                    .bundle(data)
                    .build()
        }
        else if (which == SURE_DELETE_DIALOG_ID) {
            return AlertDialog.Builder(activity)
                    .setMessage(R.string.tAreYouSureDialog)
                    .setCancelable(false)
                    .setPositiveButton(R.string.tYes) { dialog, which -> presenter.deleteActiveItem() }
                    .setNegativeButton(R.string.tNo) { dialog, which -> }
                    .create()
        }
        return super.createDialog(which, data)
    }

    /**
     * Handles picks from the options popup, each acting on the presenter's active item. Sending an
     * IM is refused with a toast when the presenter reports it cannot be sent. The base class
     * result is returned for every item.
     */
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        when (menuItem!!.itemId) {
            R.id.contact_option_view -> showDetailsScreen()

            R.id.contact_option_edit -> viewEditScreen()

            R.id.contact_option_im -> if (presenter.canSendImActiveItem()) {
                presenter.sendIm()
            } else {
                toastLong(getString(R.string.tNoAccountActive))
            }

            R.id.contact_option_delete -> handleDeleteDialog()

            else -> {
            }
        }

        return super.onMenuItemClick(menuItem)
    }

    /**
     * An XMPP buddy is shown by its unique identifier under KEY_BUDDY_ID. Every other person goes
     * to the contact display with the presenter's active item bundle.
     */
    private fun showDetailsScreen() {
        val person = presenter.activePerson
        if (person is XmppBuddy) {
            val _bundle = Bundle()
            _bundle.putString("KEY_BUDDY_ID", person.uniqueIdentifier)
            mCoordinator.flow(_bundle).goTo(EScreenList.BUDDY_DISPLAY)
        } else {
            mCoordinator.flow(presenter.getActiveItemData()).goTo(EScreenList.CONTACT_DISPLAY)
        }
    }

    /**
     * Editing an XMPP buddy opens the same buddy display screen as viewing it. Other contacts go
     * to the edit screen with the screen action set to edit.
     */
    private fun viewEditScreen() {
        val xmppBuddy = getPresenter().activePerson
        if (xmppBuddy is XmppBuddy) {
            val _bundle = Bundle()
            _bundle.putString("KEY_BUDDY_ID", xmppBuddy.uniqueIdentifier)

            mCoordinator.flow(_bundle).goTo(EScreenList.BUDDY_DISPLAY)
        } else {
            val data = getPresenter().getActiveItemData()
            data.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
            goToContactEditScreen(data)
        }
    }

    private fun handleDeleteDialog() {
        showDialog(SURE_DELETE_DIALOG_ID)
    }


    /**
     * Chooses by the number of accounts that can add buddies: none shows a toast, exactly one goes
     * straight to that account, and two or more open the account chooser, whose reply arrives in
     * onNewMessage.
     */
    open fun handleAddPerson() {
        val accountsNumber = presenter.allBuddyAddableAccounts.size

        when (accountsNumber) {
            0 -> toastShort(R.string.tMissingXmppAndSipAccounts)
            1 -> handleAddBuddyScreen(presenter.allBuddyAddableAccounts.get(0))
            else -> handleAccountChooserScreen()
        }
    }

    /**
     * Opens the account select screen for a result, with a filter value and a title in the bundle.
     * The chosen ACCOUNT_ID comes back through onNewMessage.
     */
    fun handleAccountChooserScreen() {
        val params = Bundle(2)
        params.putInt("ACCOUNT_FILTER", 2)
        params.putString("SCREEN_TITLE", getString(R.string.tChooseAccountRecipient))
        showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, params)
    }

    /**
     * A SIP account needs WRITE_CONTACTS first; without it, the account is parked in
     * mPendingSipAccount and the flow stops until the permission result calls this method again.
     * With the permission, it opens the contact edit screen in add mode for buddies under the
     * account nickname. An XMPP account opens the XMPP add screen unless presence is offline,
     * which only shows a toast. Any other account type does nothing.
     */
    fun handleAddBuddyScreen(account: Account) {
        val _bundle = Bundle()

        if (account.type === EAccountType.Sip) {

            if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                mPendingSipAccount = account
                requestPermission(Manifest.permission.WRITE_CONTACTS, 145, activity.getString(R.string.tPermissionContacts));
                return;
            }
            _bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            _bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            _bundle.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)

            goToContactEditScreen(_bundle)
        } else if (account.type === EAccountType.Xmpp) {
            _bundle.putString("KEY_ACCOUNT_IDENTIFIER", account.identifier)
            if (presenter.isPresenceStatusOffline) {
                toastShort(getString(R.string.tAddXmppBuddyWhileOffline))
            } else {
                mCoordinator.flow(_bundle).goTo(EScreenList.XMPP_BUDDY_ADD)
            }
        }
    }

    /**
     * For a reply from the account chooser, looks up the returned ACCOUNT_ID among the addable
     * accounts and resumes the add flow for the match; with no match, nothing happens.
     */
    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)

        if (sender == EScreenList.ACCOUNT_SELECT) {
            val accountId = message.getInt("ACCOUNT_ID", -1)

            for (account in presenter.allBuddyAddableAccounts) {
                if (account.id == accountId) {
                    handleAddBuddyScreen(account)
                    return
                }
            }
        }

        if (sender === EScreenList.CONTACT_ROOT_SCREEN) {
            // Search always forces the flat list without saving the mode. This lets closing the
            // search return to the persisted presenter.isGroupView. An empty search value
            // switches the UI but does not start a search.
            if (message.containsKey("SEARCH_VALUE_KEY")) {
                isSearchViewOpen = true
                switchUI(false, false)
                if (!TextUtils.isEmpty(message.get("SEARCH_VALUE_KEY") as String)) {
                    presenter.initSearch(message.get("SEARCH_VALUE_KEY") as String)
                }
            }

            if (message.containsKey("SEARCH_CLOSE_KEY")) {
                isSearchViewOpen = false
                switchUI(presenter.isGroupView, false)
                presenter.initSearch("")
            }

            message.containsKey("SEARCH_CLEAR_KEY")

            // A GROUP_VIEW message switches the mode and saves it, unlike the search path.
            if (message.containsKey("GROUP_VIEW")) {
                switchUI(message.get("GROUP_VIEW") as Boolean, true)
            }

            // A sub filter change passes the chosen availability straight to the presenter.
            if (message.containsKey("SUB_FILTER_CHANGED")) {
                presenter.subFilterChanged(message.get("SUB_FILTER_CHANGED") as BuddyAvailability)
            }

            // Runs after every contact root message, whichever keys it held.
            setVisibilities()
        }
    }

    /**
     * Rebuilds the list for a mode: the old provider subscription is removed, the presenter sets
     * up the provider for the mode, and setupUIScreen builds a matching adapter. The mode is saved
     * through setupGroupView only when shouldSaveDisplayMode is true.
     */
    fun switchUI(isGroupView: Boolean, shouldSaveDisplayMode: Boolean) {
        if (shouldSaveDisplayMode) {
            presenter.setupGroupView(isGroupView)
        }
        presenter.removeDataProviderSubscription()
        presenter.setupDataProvider(isGroupView)
        setupUIScreen()
    }

    override fun updateMenuItems(menu: Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        if (!TextUtils.isEmpty(updateKey)) {
            if ("MENU_INFLATION_NORMAL" != updateKey) {
                if ("MENU_INFLATION_UPDATE" == updateKey) {
                }
            }
        }
    }

    /**
     * Refreshes both lists: the grouped adapter through its parent-level refresh with true, and
     * the flat adapter through the standard RecyclerView call.
     */
    fun notifyDataSetChanged() {
        if (mAdapter is BuddyGroupAdapter)
            (mAdapter as BuddyGroupAdapter).notifyParentDataSetChanged(true)
        else mAdapter.notifyDataSetChanged()

        mBuddyRequestAdapter.notifyDataSetChanged()
    }

    /**
     * Only the first entry of grantResults is checked, and an empty array does nothing. On a
     * grant, Android O and later also request READ_CONTACTS.
     */
    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestPermission(
                        Manifest.permission.READ_CONTACTS, 999, getString(R.string.tPermissionContacts));
            }
            // Code 145 comes from handleAddBuddyScreen. Once WRITE_CONTACTS is held, the SIP add
            // flow is re-run for the SIP account that requested it.
            if (requestCode == 145) {
                val pendingAccount = mPendingSipAccount
                mPendingSipAccount = null
                if (pendingAccount != null) {
                    handleAddBuddyScreen(pendingAccount)
                }
            }
        } else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }
    }

    /**
     * Listener for the flat adapter that mirrors the grouped adapter's child streams. A tap stores
     * the position and view, then shows details; a long-press does the same but opens the options
     * popup, and it is ignored in tablet mode.
     */
    private inner class PersonOnClickListener : OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {
        override fun onItemClick(item: View, index: Int) {
            presenter.setActiveItemPosition(0, index)
            mActiveItemView = item
            showDetailsScreen()
        }

        override fun onItemLongClick(item: View, index: Int) {
            if (!isInTabletMode()) {
                presenter.setActiveItemPosition(0, index)
                mActiveItemView = item
                showOptionsDialog()
            }
        }
    }

    /**
     * Disposes all four click subscriptions, so the adapters' streams no longer call back into
     * this screen.
     */
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        mBuddyRequestClickDisposable?.dispose()
        mBuddyRequestLongClickDiposable?.dispose()

        mChildClickDescDisposable?.dispose()
        mChildLongClickDisposable?.dispose()
    }

    /**
     * Keys read from the event Bundle of UPDATE_ITEM and REMOVED_ACTIVE_ITEM.
     */
    companion object {
        val PARENT_INDEX = "PARENT_INDEX"
        val CHILD_INDEX = "CHILD_INDEX"
    }
}
