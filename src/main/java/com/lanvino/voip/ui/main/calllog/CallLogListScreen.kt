/*
 * Shows the call history list and turns the user's taps, long presses and menu choices into calls
 * on its presenter, which decides what to do and answers with presenter events. onPresenterEvent
 * sends each event type to a helper that refreshes the adapter, shows a dialog or opens another
 * screen. Dialogs are asked for by numeric id through showDialog and built in createDialog from a
 * bundle that carries the item position or the message. The last long-pressed position and the
 * last contact-button position are kept in fields and saved with the state, because the context
 * menu's item clicks and the permission results arrive after the original click. Contact actions
 * need WRITE_CONTACTS, and when the permission has to be requested the action is run again from
 * onRequestPermissionsResult, chosen by its request code.
 */
package com.lanvino.voip.ui.main.calllog

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View

import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.broadworks.BroadWorksCallLogListPresenter
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.TabletListSelectionHelper

/**
 * The menu resource here is what updateMenuItems trims and onMenuItemClick answers, and the layout
 * supplies the list that mAdapter, mRecyclerView and mLinearLayoutManager drive.
 */
@Menu(R.menu.call_log_list_menu)
@Layout(R.layout.calllog_list_screen)
class CallLogListScreen<T : CallLogListPresenter> : CallLogAbstractScreen<T>() {

    /**
     * Only checkForFlags, given the saved state in onCreate, is called on this helper here.
     */
    private val mTabletListSelectionHelper = TabletListSelectionHelper()

    /**
     * -1 means no item has been long-pressed yet. The context menu listener sets it on every long
     * press, and both the context menu item clicks and the permission results 114, 115 and 116
     * read it.
     */
    private var mLastLongClickedItemPosition = -1
    /**
     * Set only by onContactButtonClicked and read only for permission request code 111; -1 means
     * no contact button was pressed.
     */
    private var mLastClickedItemContactPosition = -1
    /**
     * onStart runs on every start, and this flag lets onNewConfig see only the first bundle of
     * this instance.
     */
    private var mFirstConfigTaken = false

    override fun getPresenterClass(): Class<out T> {
        // This is an unchecked cast. It holds because the presenter class matches this screen's
        // type bound.
        // With BroadWorks fully enabled the history is the server's call logs.
        val presenterClass = if (BriaGraph.broadWorksModule.isBroadworksFullEnabled) BroadWorksCallLogListPresenter::class.java
                else CallLogListPresenter::class.java
        return presenterClass as Class<out T>
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener property is set during construction, so it is already non-null here. From
        // now on every long press on a row builds its menu through it.
        mAdapter.menuListener = mOnCreateContextMenuListener

        // Passes the saved state to the helper so it can read its own flags back after recreation.
        mTabletListSelectionHelper.checkForFlags(savedInstanceState)
    }

    @MainThread
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // The bundle the list was opened with (a reminder's notification, a shown history's
        // filter) is its first config, taken once the presenter talks to the screen.
        if (!mFirstConfigTaken) {
            // Set before onNewConfig so that no later onStart, whatever bundle it brings, applies
            // a config a second time.
            mFirstConfigTaken = true
            onNewConfig(bundle)
        }
    }

    override fun onResume() {
        super.onResume()
        // The server's call logs are read again each time the list shows.
        (presenter as? BroadWorksCallLogListPresenter)?.onScreenResumed()
    }

    override fun onGroupClicked(position: Int) {
        // Row taps go straight to the presenter by adapter position. The screen holds no item data
        // of its own.
        presenter.onItemClicked(position)
    }

    override fun onCallButtonClicked(position: Int) {
        presenter.onItemCallButtonClicked(position)
    }

    override fun onContactButtonClicked(position: Int) {
        // Stored before the presenter is told, because the presenter may answer with
        // SHOW_CONTACT_EDIT. If that has to ask for WRITE_CONTACTS with code 111, the granted
        // result reads this position back.
        mLastClickedItemContactPosition = position
        presenter.onItemContactButtonClicked(position)
    }

    override fun onItemDeleteRecordButtonClicked(position: Int) {
        presenter.onItemDeleteCallRecordButtonClicked(position)
    }

    override fun onItemSaveRecordButtonClicked(position: Int) {
        presenter.onItemSaveCallRecordButtonClicked(position)
    }

    override fun onItemShareRecordButtonClicked(position: Int) {
        presenter.onItemShareCallRecordButtonClicked(position)
    }

    override fun onItemPlayRecordButtonClicked(position: Int) {
        presenter.onItemPlayCallRecordButtonClicked(position)
    }

    /**
     * Events are matched by identity (===) on the presenter's event type objects. A type not
     * listed here is left to the parent class, which has already seen the event.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        val type = event.type
        if (type === CallLogListPresenter.Events.DATA_SET_EXPANDED) {
            // The payload must be a Pair of (start position, item count), and both parts must be
            // Numbers, so Int or Long both work. For example Pair(3, 2) becomes dataSetExpanded(3,
            // 2). A payload that is not a Pair is ignored.
            val positionAndCount = event.data as? Pair<*, *>
            if (positionAndCount != null) {
                dataSetExpanded(
                    (positionAndCount.first as Number).toInt(), (positionAndCount.second as Number).toInt()
                )
            }
        } else if (type === CallLogListPresenter.Events.DATA_SET_COLLAPSED) {
            val positionAndCount = event.data as? Pair<*, *>
            if (positionAndCount != null) {
                dataSetCollapsed(
                    (positionAndCount.first as Number).toInt(), (positionAndCount.second as Number).toInt()
                )
            }
        } else if (type === CallLogListPresenter.Events.SHOW_CALL_REMINDER) {
            // From here on each payload is cast directly, so the presenter has to send exactly
            // this type: a String for messages and links, an Int position, or a Bundle of screen
            // arguments.
            showCallReminderDialog(event.data as String)
        } else if (type === CallLogListPresenter.Events.SHOW_CONFERENCE_CALL_CONFIRMATION) {
            showConferenceCallConfirmationDialog(event.data as Int)
        } else if (type === CallLogListPresenter.Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION) {
            showHostedConferenceCallConfirmationDialog(event.data as Int)
        } else if (type === CallLogListPresenter.Events.SHOW_WEB_VIEW) {
            showWebViewActivity(event.data as String)
        } else if (type === CallLogListPresenter.Events.SHOW_PHONE_NUMBER_ACTION_PICKER) {
            showPhoneNumberActionPicker(event.data as Bundle)
        } else if (type === CallLogListPresenter.Events.SHOW_CONTACT_PICKER) {
            showContactPickerScreen(event.data as Int)
        } else if (type === CallLogListPresenter.Events.SHOW_CONTACT_EDIT) {
            showContactEditScreen(event.data as Bundle)
        } else if (type === CallLogListPresenter.Events.SHOW_CONTACT_DETAILS) {
            showContactDetailsScreen(event.data as Bundle)
        } else if (type === CallLogListPresenter.Events.SHOW_BUDDY_DETAILS) {
            showBuddyDetailsScreen(event.data as Bundle)
        } else if (type === CallLogListPresenter.Events.SHOW_CONVERSATION) {
            showConversationScreen(event.data as Bundle)
        } else if (type === CallLogListPresenter.Events.SHOW_CALL_LOG_DETAILS) {
            showCallLogDetailsScreen(event.data as Bundle)
        } else if (type === CallLogListPresenter.Events.SHOW_TOAST) {
            toastShort(event.data as String)
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        // The two remembered positions go into the bundle before the parent class adds its own
        // state, under keys private to this screen.
        stateBundle.putInt(KEY_LAST_LONG_CLICKED_ITEM_POS, mLastLongClickedItemPosition)
        stateBundle.putInt(KEY_LAST_CLICKED_ITEM_CONTACT_POS, mLastClickedItemContactPosition)
        super.onSaveState(stateBundle)
    }

    override fun doRestoreState(stateBundle: Bundle?) {
        super.doRestoreState(stateBundle)
        // -1 is used both when there is no bundle and when the key is missing, so a fresh screen
        // and a restored one that had no click look the same.
        mLastLongClickedItemPosition = stateBundle?.getInt(KEY_LAST_LONG_CLICKED_ITEM_POS, -1) ?: -1
        mLastClickedItemContactPosition =
            stateBundle?.getInt(KEY_LAST_CLICKED_ITEM_CONTACT_POS, -1) ?: -1
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Each optional delete entry is removed from the menu whenever the presenter's flag for it
        // is false. The search entry is never removed here.
        if (!presenter.isMenuDeleteAllEnabled) {
            menu.removeItem(R.id.call_log_list_delete_all)
        }
        if (!presenter.isMenuDeleteMissedEnabled) {
            menu.removeItem(R.id.call_log_list_delete_missed)
        }
        if (!presenter.isMenuDeleteConferenceEnabled) {
            menu.removeItem(R.id.call_log_list_delete_conference)
        }
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // The three delete entries and search are handled here and return true. Any other id falls
        // through to the parent class.
        when(menuItem.itemId) {
            R.id.call_log_list_delete_all -> {
                presenter.onMenuDeleteAll()
                return true
            }

            R.id.call_log_list_delete_missed -> {
                presenter.onMenuDeleteMissed()
                return true
            }

            R.id.call_log_list_delete_conference -> {
                presenter.onMenuDeleteConference()
                return true
            }

            R.id.call_log_list_search -> {
                // Search is opened by firing an event on the presenter rather than by touching the
                // view directly, so it goes through the same event path as every other UI change.
                presenter.firePresenterEvent(CallLogAbstractPresenter.Events.OPEN_SEARCH_BAR)
                return true
            }
        }

        return super.onMenuItemClick(menuItem)
    }

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only results from the contact picker opened by showContactPickerScreen are handled. That
        // picker is limited to one choice, so only the first id is used.
        if (sender === EScreenList.CONTACT_PICKER) {
            val itemPosition =
                message.getInt("KEY_ITEM_POSITION", -1)
            val ids = message.getStringArrayList("contacts_ids")
            val userId = ids?.get(0) ?: ""
            // Both the position and a contact id are needed. For example a position of 4 with ids
            // ["a1"] calls onContactForUpdateSelected("a1", 4), while missing ids give an empty id
            // and nothing happens.
            if (itemPosition != -1 && !userId.isEmpty()) {
                presenter.onContactForUpdateSelected(userId, itemPosition)
            }
        }
    }

    /**
     * Builds the dialogs asked for through showDialog. 3300 is the reminder, 3304 and 3303 are the
     * conference confirmations, 3305 to 3307 hold contact, buddy and edit screens, and 3308 is the
     * phone action sheet. Any other id goes to the parent class.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        val dialog: Dialog

        // The reminder is handled before the when. A null bundle gives a null message and leaves
        // the dialog with only its title.
        if (which == 3300) {
            dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.tCallReminder)
                .setMessage(data?.getString(KEY_CALL_REMINDER_MESSAGE))
                .setNeutralButton(R.string.tOk, null)
                .setCancelable(true)
                .create()
            return dialog
        }
        when (which) {
            3304 -> {
                // The positive button reads the position from the bundle built by
                // showConferenceCallConfirmationDialog. Bundle.getInt without a default returns 0
                // for a missing key, so -1 comes only from a null bundle.
                dialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.tCollab_AnotherConferenceTitle)
                    .setMessage(R.string.tCollab_AnotherConferenceText)
                    .setPositiveButton(
                        R.string.tCollab_AnotherConferencePositive
                    ) { dialog1: DialogInterface?, which1: Int ->
                        presenter.onConferenceCallConfirmed(
                            data?.getInt("KEY_ITEM_POSITION") ?: -1
                        )
                    }
                    .setNegativeButton(R.string.tCollab_AnotherConferenceNegative, null)
                    .setCancelable(true)
                    .create()
                return dialog
            }

            3303 -> {
                // Same dialog text as 3304, but confirming calls onHostedConferenceCallConfirmed.
                // The negative button has no listener, so it only closes the dialog.
                dialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.tCollab_AnotherConferenceTitle)
                    .setMessage(R.string.tCollab_AnotherConferenceText)
                    .setPositiveButton(
                        R.string.tCollab_AnotherConferencePositive
                    ) { dialog1: DialogInterface?, which1: Int ->
                        presenter.onHostedConferenceCallConfirmed(
                            data?.getInt("KEY_ITEM_POSITION") ?: -1
                        )
                    }
                    .setNegativeButton(R.string.tCollab_AnotherConferenceNegative, null)
                    .setCancelable(true)
                    .create()
                return dialog
            }

            // The three screen-holder ids are shown only through goTo in tablet mode. Their style
            // numbers are passed to the builder as they are.
            3305 -> return createScreenHolderDialog(
                EScreenList.CONTACT_DISPLAY,
                6,
                data
            )

            3306 -> return createScreenHolderDialog(
                EScreenList.BUDDY_DISPLAY,
                6,
                data
            )

            3307 -> return createScreenHolderDialog(
                EScreenList.CONTACT_EDIT,
                4,
                data
            )

            3308 -> {
                // Unlike the other holders, this one is a bottom sheet and sets no style and no
                // title flag. It passes on the presenter's bundle unchanged.
                dialog = ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.PHONE_ACTION_SELECT)
                    .bottomSheet()
                    .bundle(data)
                    .build()

                return dialog
            }

            else -> return super.createDialog(which, data)
        }
    }

    private fun createScreenHolderDialog(
        screen: EScreenList,
        style: Int,
        bundle: Bundle?
    ): Dialog {
        // Every holder built here hides its title, and the screen shown inside it gets the given
        // bundle.
        val dialog = ScreenHolderDialog.builder(activity).screen(screen).style(style)
            .showTitle(false).bundle(bundle).build()
        return dialog
    }

    private fun showCallReminderDialog(message: String?) {
        // The message travels under KEY_CALL_REMINDER_MESSAGE, which createDialog reads back for
        // id 3300.
        val bundle = Bundle(1)
        bundle.putString(KEY_CALL_REMINDER_MESSAGE, message)
        showDialog(3300, bundle)
    }

    private fun showConferenceCallConfirmationDialog(itemPosition: Int) {
        val bundle = Bundle(1)
        // Dialog 3304's button reads this position back from the bundle.
        bundle.putInt("KEY_ITEM_POSITION", itemPosition)
        showDialog(3304, bundle)
    }

    private fun showHostedConferenceCallConfirmationDialog(itemPosition: Int) {
        val bundle = Bundle(1)
        // Dialog 3303's button reads this position back from the bundle.
        bundle.putInt("KEY_ITEM_POSITION", itemPosition)
        showDialog(3303, bundle)
    }

    private fun showWebViewActivity(link: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // startActivity throws when no app can handle the intent, so the link is checked first and
        // only logged when nothing can open it.
        if (!AndroidUtils.canHandleIntent(intent, activity)) {
            Log.w(TAG, "Can't handle intent $intent")
            return
        }
        activity.startActivity(intent)
    }

    private fun showPhoneNumberActionPicker(bundle: Bundle?) {
        // Shown as a dialog in both phone and tablet mode, unlike the screens opened through goTo.
        showDialog(3308, bundle)
    }

    private fun showContactPickerScreen(itemPosition: Int) {
        val bundle = Bundle(2)
        bundle.putInt("KEY_ITEM_POSITION", itemPosition)
        // The picker is limited to one choice. onNewMessage expects its result to carry the
        // position under the same KEY_ITEM_POSITION key.
        bundle.putInt("max_number_of_choices", 1)
        showScreenForResult(EScreenList.CONTACT_PICKER, bundle)
    }

    private fun showContactEditScreen(bundle: Bundle?) {
        // Nothing opens unless WRITE_CONTACTS is already granted. If it has to be requested, a
        // grant for code 111 calls onMenuAddContact for mLastClickedItemContactPosition instead of
        // reopening this screen.
        if (checkOrRequestContactsPermission(111)) {
            goTo(EScreenList.CONTACT_EDIT, 3307, bundle)
        }
    }

    private fun showContactDetailsScreen(bundle: Bundle?) {
        // Opened as dialog 3305 on tablets and as a navigation step otherwise. No permission is
        // needed to view.
        goTo(EScreenList.CONTACT_DISPLAY, 3305, bundle)
    }

    private fun showBuddyDetailsScreen(bundle: Bundle?) {
        goTo(EScreenList.BUDDY_DISPLAY, 3306, bundle)
    }

    private fun showConversationScreen(bundle: Bundle?) {
        // Conversations and call log details always open as full screens, even in tablet mode, and
        // skip goTo.
        mCoordinator.flow(bundle).goTo(EScreenList.CONVERSATION)
    }

    private fun showCallLogDetailsScreen(bundle: Bundle?) {
        mCoordinator.flow(bundle).goTo(EScreenList.CALL_LOG_DETAILS)
    }

    private fun goTo(screen: EScreenList, whichDialog: Int, bundle: Bundle?) {
        // On tablets the screen opens inside the given dialog id, so the list stays visible. On
        // phones the coordinator moves to the screen with the same bundle.
        if (isInTabletMode) {
            showDialog(whichDialog, bundle)
        } else {
            mCoordinator.flow(bundle).goTo(screen)
        }
    }

    private fun dataSetExpanded(positionStart: Int, itemCount: Int) {
        // The whole list is copied again from the presenter's mGroupedList, and then only the new
        // range is reported, so the adapter animates just the inserted rows.
        mAdapter.clearItems()
        mAdapter.setItems(presenter.mGroupedList)
        mAdapter.notifyItemRangeInserted(positionStart, itemCount)
        //scroll if new items are expanded below visible
        if (positionStart > mLinearLayoutManager.findLastCompletelyVisibleItemPosition()) {
            mRecyclerView.scrollToPosition(positionStart)
        }
    }

    private fun dataSetCollapsed(positionStart: Int, itemCount: Int) {
        // Refilled the same way as on expand, but only the removed range is reported and the list
        // does not scroll.
        mAdapter.clearItems()
        mAdapter.setItems(presenter.mGroupedList)
        mAdapter.notifyItemRangeRemoved(positionStart, itemCount)
    }

    /**
     * Returns true only when WRITE_CONTACTS is already held. Otherwise the caller does nothing
     * now: with "never ask" set it shows a toast, and if not it requests the permission with a
     * reason text and waits for onRequestPermissionsResult.
     */
    private fun checkOrRequestContactsPermission(permissionCode: Int): Boolean {
        if (checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            return true
        } else if (isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
            toastLong(getString(R.string.tContactsNoPermission))
        } else {
            requestPermission(
                Manifest.permission.WRITE_CONTACTS,
                permissionCode, getString(R.string.tPermissionContacts)
            )
        }

        return false
    }

    @MainThread
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // With no remembered position there is nothing to run again, so the result is ignored.
        if (mLastLongClickedItemPosition == -1 && mLastClickedItemContactPosition == -1) {
            return
        }

        // Granted
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // The codes match the callers: 114 for add contact, 116 for view contact and 115 for
            // update contact from the context menu, all using the long-pressed position, and 111
            // for the contact button's edit screen.
            when (requestCode) {
                114 -> presenter.onMenuAddContact(
                    mLastLongClickedItemPosition
                )

                116 -> presenter.onMenuViewContact(
                    mLastLongClickedItemPosition
                )

                115 -> showContactPickerScreen(mLastLongClickedItemPosition)
                111 -> presenter.onMenuAddContact(
                    mLastClickedItemContactPosition
                )
            }
        }
    }

    /**
     * Runs on every long press. It first stores the position, which every later item click reads,
     * and then builds one of three menus: the push-to-talk group menu, the conference-only menu or
     * the full menu, each ending with a delete entry.
     */
    private val mOnCreateContextMenuListener =
        { menu: ContextMenu, view: View, contextMenuInfo: ContextMenu.ContextMenuInfo?, position: Int ->
            mLastLongClickedItemPosition = position

            menu.setHeaderTitle(presenter.getContextMenuTitle(position))

            if (presenter.isPttGroup(position)) {
                // A push-to-talk group gets only a delete entry, which calls deletePttCall rather
                // than onMenuDelete.
                menu.add(0, PTT_CONTEXT_MENU_DELETE, 0, R.string.tDelete)
                    .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
            } else if (presenter.isMenuOnlyConferenceRelatedActionsAllowed(position)) {
                // For conference rows only the join and create-again entries can appear, each only
                // when the presenter allows it, followed by delete.
                if (presenter.isMenuConferenceCallEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_CONFERENCE_CALL,
                        0,
                        R.string.tCallLog_JoinConference
                    ).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuHostedConferenceCallEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_HOSTED_CONFERENCE_CALL,
                        0,
                        R.string.tCollab_CreateNewConferenceAgain
                    ).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.tDelete)
                    .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
            } else {
                // In the full menu each entry is added only when its presenter check for this
                // position is true, and the adding order is the order shown.
                if (presenter.isMenuCallEnabled(position)) {
                    menu.add(0, CONTEXT_MENU_CALL, 0, R.string.callLog)
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuAddContactEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_ADD_CONTACT,
                        0,
                        R.string.addLogToContacts
                    ).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuViewContactEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_VIEW_CONTACT,
                        0,
                        R.string.viewLogContactDetails
                    ).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuUpdateContactEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_UPDATE_CONTACT,
                        0,
                        R.string.updateExistingLogContactDetails
                    ).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuSendSmsEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_SEND_SMS,
                        0,
                        R.string.tSendSms
                    ).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuSendImEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_SEND_IM,
                        0,
                        R.string.tBuddySendIM
                    ).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuVideoCallEnabled(position)) {
                    menu.add(0, CONTEXT_MENU_VIDEO_CALL, 0, R.string.videoCallLog)
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuTransferCallEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_TRANSFER_CALL,
                        0,
                        R.string.callTransferLog
                    ).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuPrefixCallEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_PREFIX_CALL,
                        0,
                        R.string.tPrefixCall
                    ).setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuBlockOperationAllow(position)) {
                    menu.add(0, CONTEXT_MENU_BLOCK, 0, R.string.tBlock)
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }
                if (presenter.isMenuUnBlockOperationAllow(position)) {
                    menu.add(0, CONTEXT_MENU_UNBLOCK, 0, R.string.tUnBlock)
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                // Delete is always the last entry, whatever the checks above returned.
                menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.tDelete)
                    .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
            }
        }
    /**
     * One listener serves every context menu entry. Each case acts on
     * mLastLongClickedItemPosition, set when the menu was built, except the hosted conference
     * entry, which passes no position.
     */
    private val mOnContextMenuItemClickListener =
        object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    CONTEXT_MENU_CALL -> presenter.onMenuCall(
                        mLastLongClickedItemPosition
                    )

                    CONTEXT_MENU_SEND_SMS -> presenter.onMenuSendSms(
                        mLastLongClickedItemPosition
                    )

                    CONTEXT_MENU_SEND_IM -> presenter.onMenuSendIm(
                        mLastLongClickedItemPosition
                    )

                    CONTEXT_MENU_VIDEO_CALL -> presenter.onMenuVideoCall(
                        mLastLongClickedItemPosition
                    )

                    CONTEXT_MENU_TRANSFER_CALL -> presenter.onMenuTransferCall(
                        mLastLongClickedItemPosition
                    )

                    CONTEXT_MENU_PREFIX_CALL -> presenter.onMenuPrefixCall(
                        mLastLongClickedItemPosition
                    )

                    CONTEXT_MENU_CONFERENCE_CALL -> presenter.onMenuConferenceCall(
                        mLastLongClickedItemPosition
                    )

                    CONTEXT_MENU_HOSTED_CONFERENCE_CALL -> presenter.onMenuHostedConferenceCall()

                    // Add, view and update contact need WRITE_CONTACTS. When it is missing, the
                    // request codes 114, 116 and 115 let onRequestPermissionsResult run the same
                    // action once it is granted.
                    CONTEXT_MENU_ADD_CONTACT -> {
                        if (checkOrRequestContactsPermission(114)) {
                            presenter.onMenuAddContact(
                                mLastLongClickedItemPosition
                            )
                        }
                    }

                    CONTEXT_MENU_BLOCK -> presenter.onMenuBlockAction(
                        mLastLongClickedItemPosition
                    )

                    CONTEXT_MENU_UNBLOCK -> presenter.onMenuUnblockAction(
                        mLastLongClickedItemPosition
                    )

                    PTT_CONTEXT_MENU_DELETE -> presenter.deletePttCall(
                        mLastLongClickedItemPosition
                    )

                    PTT_CONTEXT_MENU_CALL -> TODO("IMPLEMENT")

                    CONTEXT_MENU_DELETE -> presenter.onMenuDelete(mLastLongClickedItemPosition)
                    CONTEXT_MENU_VIEW_CONTACT -> {
                        if (checkOrRequestContactsPermission(116)) {
                            presenter.onMenuViewContact(
                                mLastLongClickedItemPosition
                            )
                        }
                    }

                    CONTEXT_MENU_UPDATE_CONTACT -> {
                        if (checkOrRequestContactsPermission(115)) {
                            presenter.onMenuUpdateContact(mLastLongClickedItemPosition)
                        }
                    }

                    else -> return false
                }
                return true
            }
        }

    companion object {
        private const val TAG = "CallLogListScreen"

        /**
         * Bundle keys for the reminder dialog and for the two positions saved in onSaveState.
         */
        private const val KEY_CALL_REMINDER_MESSAGE = "KEY_CALL_REMINDER_MESSAGE"
        private const val KEY_LAST_LONG_CLICKED_ITEM_POS = "KEY_LAST_LONG_CLICKED_ITEM_POS"
        private const val KEY_LAST_CLICKED_ITEM_CONTACT_POS = "KEY_LAST_CLICKED_ITEM_CONTACT_POS"

        // Context menu
        private const val CONTEXT_MENU_DELETE = 1
        /**
         * These ids are the item ids passed to menu.add and matched in the item click listener, so
         * each must be distinct within a menu.
         */
        private const val CONTEXT_MENU_CALL = 2
        private const val CONTEXT_MENU_ADD_CONTACT = 3
        private const val CONTEXT_MENU_VIEW_CONTACT = 4
        private const val CONTEXT_MENU_UPDATE_CONTACT = 5
        private const val CONTEXT_MENU_SEND_SMS = 6
        private const val CONTEXT_MENU_SEND_IM = 7
        private const val CONTEXT_MENU_VIDEO_CALL = 8
        private const val CONTEXT_MENU_TRANSFER_CALL = 9
        private const val CONTEXT_MENU_PREFIX_CALL = 10
        private const val CONTEXT_MENU_CONFERENCE_CALL = 11
        private const val CONTEXT_MENU_HOSTED_CONFERENCE_CALL = 12
        private const val CONTEXT_MENU_BLOCK = 13
        private const val CONTEXT_MENU_UNBLOCK = 14


        /**
         * The push-to-talk ids carry on the same numbering, so they never clash with the ones
         * above in the shared listener.
         */
        private const val PTT_CONTEXT_MENU_DELETE = 15
        private const val PTT_CONTEXT_MENU_CALL = 16
    }
}
