/*
 * Shows one buddy's contact card (picture, names, company, email, links, softphone, phone numbers,
 * presence and push-to-talk) and lets the user edit the display name or delete the buddy. The
 * presenter owns the data in `screenData` and drives the view through `onPresenterEvent`, and
 * `DATA_UPDATED` or `PRESENCE_UPDATED` make the screen read that data again. Incoming bundles go
 * through `parseBundle` to `presenter.prepareBuddyData`, and the subscription lasts from `onStart`
 * to `onStop`. Clicks and menu choices go to presenter methods, and leaving by back or up trims
 * the display name and hands it to `saveChanges`.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog

import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreenPresenter.Events.*
import com.lanvino.voip.ui.main.misc.EScreenList

@StayUnderKeyboard
@Layout(R.layout.view_vcard_screen)
@Menu(R.menu.buddy_display_menu)
class BuddyDisplayScreen : AbstractScreen<BuddyDisplayScreenPresenter>() {
    @InjectView(R.id.view_vcard_ivContactImage)
    private lateinit var mContactImage: ImageView
    @InjectView(R.id.view_vcard_tvContactNameInfo)
    private lateinit var mContactNameInfo: TextView
    @InjectView(R.id.view_vcard_tvUsername)
    private lateinit var mUsername: TextView
    @InjectView(R.id.view_vcard_tvUsernameTitle)
    private lateinit var mUsernameTitle: TextView
    @InjectView(R.id.view_vcard_etDisplayName)
    private lateinit var mDisplayName: EditText
    @InjectView(R.id.view_vcard_tvDisplayName)
    private lateinit var mDisplayNameTitle: TextView
    @InjectView(R.id.view_vcard_ibSendIM)
    @Clickable
    private lateinit var mSendIMButton: TextView
    @InjectView(R.id.view_vcard_tvSendIM)
    private lateinit var mSendIMTitle: TextView
    @InjectView(R.id.view_vcard_ibSendEmail)
    @Clickable
    private lateinit var mSendEmailButton: TextView
    @InjectView(R.id.view_vcard_tvSendEmail)
    private lateinit var mSendEmailTitle: TextView
    @InjectView(R.id.view_vcard_ibCallSoftPhoneButton)
    @Clickable
    private lateinit var mSoftphoneButton: TextView
    @InjectView(R.id.view_vcard_tvSoftPhoneTitle)
    private lateinit var mSoftphoneTitle: TextView
    @InjectView(R.id.view_vcard_ibSendVccsButton)
    @Clickable
    private lateinit var mVccsLinkButton: TextView
    @InjectView(R.id.view_vcard_tvVccsTitle)
    private lateinit var mVccsLinkTitle: TextView
    @InjectView(R.id.view_vcard_ibSendUrlButton)
    @Clickable
    private lateinit var mUrlLinkButton: TextView
    @InjectView(R.id.view_vcard_tvUrlTitle)
    private lateinit var mUrlLinkTitle: TextView
    @InjectView(R.id.view_vcard_ivPresenceImage)
    private lateinit var mPresenceIcon: ImageView
    @InjectView(R.id.view_vcard_tvContactCompany)
    private lateinit var mCompany: TextView
    @InjectView(R.id.view_vcard_phonesContainer)
    private lateinit var mPhoneContainer: LinearLayout
    /**
     * Rows for each phone number are inflated into this layout, while `mPhoneContainer` is the
     * outer section that is shown or hidden as a whole.
     */
    @InjectView(R.id.view_vcard_llPhoneContainer)
    private lateinit var mListView: LinearLayout
    @InjectView(R.id.view_vcard_phonesDivider)
    private lateinit var mPhonesDivider: View

    @InjectView(R.id.view_vcard_ptt_one_at_one_label)
    @Clickable
    private lateinit var mPttOneAtOneLabel: View

    @InjectView(R.id.view_vcard_ptt_one_at_one_button)
    @Clickable
    private lateinit var mPttOneAtOneButton: View


    override fun getPresenterClass(): Class<out BuddyDisplayScreenPresenter> = BuddyDisplayScreenPresenter::class.java
    override fun getTitle() = presenter.getScreenTitle()
    /**
     * The `when` is the receiver of `.ensure()`, so it is an expression and Kotlin requires every
     * `Events` constant to be covered; adding a constant without a branch fails to compile. The
     * `else Unit` branches give the two state-guarded cases a value.
     */
    override fun onPresenterEvent(event: PresenterEvent) { when (event.type as BuddyDisplayScreenPresenter.Events) {
        DATA_UPDATED -> updateUi()
        PRESENCE_UPDATED -> updatePresence()
        START_ACTIVITY -> startEmailActivity(event.data as Intent)
        SHOW_MESSAGE_SHORT -> toastShort(event.data as String)
        // Long toasts and going up only happen while the screen is resumed, so events that arrive
        // in the background are dropped rather than queued.
        SHOW_MESSAGE_LONG -> if (state == AbstractScreen.EScreenState.RESUMED) { toastLong(event.data as String) } else Unit
        SHOW_PHONE_ITEM_ACTIONS_DIALOG -> showDialog(PHONE_ITEM_ACTIONS_DIALOG_ID, event.data as Bundle)
        GO_TO_IM_CONVERSATION -> coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
        GO_UP -> {
            if (state == AbstractScreen.EScreenState.RESUMED) {
                coordinator.flow().goUp()
            } else Unit
        }
    }.ensure() }

    companion object {
        private const val TAG = "BuddyDisplayScreen"
        /**
         * Both IDs are passed to `showDialog` and mapped back to dialogs in `createDialog`, so
         * they must stay distinct.
         */
        private const val PHONE_ITEM_ACTIONS_DIALOG_ID = 1
        private const val DELETE_BUDDY_DIALOG = 2
    }

    @MainThread
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        AndroidUtils.setTintOnTextViewImage(activity, mVccsLinkButton, 2, activity.resources.getColor(R.color.gray600))
        AndroidUtils.setTintOnTextViewImage(activity, mSoftphoneButton, 2, activity.resources.getColor(R.color.gray600))

        if (bundle != null) {
            // Placeholder subtitle until the first `updatePresence` replaces it with the presence
            // note; `toolbar!!` throws if the screen has no toolbar.
            toolbar!!.subtitle = getString(R.string.tUnknown)
            parseBundle(bundle)
        }
    }

    @MainThread
    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        if (bundle != null)
            parseBundle(bundle)
    }

    @MainThread
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)

        presenter.subscribe(this)
    }

    /**
     * Accepts the bundle when the presenter validates it; otherwise the screen goes up only if
     * `KEY_ORIGIN` contains the `#goUp()` marker, and any other invalid bundle is ignored. The 50
     * ms `post` delays the navigation instead of running it inside the lifecycle callback.
     */
    private fun parseBundle(bundle: Bundle?) {
        if (bundle == null) {
            CrashInDebug.with(TAG, "How did you get a null bundle?")
            coordinator.flow().goUp()
        } else when {
            presenter.validBundle(bundle) -> presenter.prepareBuddyData(bundle)
            bundle.getString("KEY_ORIGIN", "").contains("#goUp()") -> post({
                coordinator.flow().goUp()
            }, 50)
        }
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    @MainThread
    override fun onResume() {
        super.onResume()
        // A buddy that no longer exists (for example after deletion) sends the screen up after 50
        // ms instead of drawing stale data.
        if (!presenter.getBuddyObjectExists()) {
            post({ coordinator.flow().goUp() }, 50)
        } else {
            updateUi()
        }
    }

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.view_vcard_ibSendIM -> presenter.sendImButtonClicked()
            R.id.view_vcard_ibSendEmail -> presenter.sendEmailButtonClicked()
            R.id.view_vcard_screen_phone_item -> {
                // Phone rows carry their `PhoneNumber` as the view tag, set in `updatePhoneList`.
                val phoneNumber = v.tag as PhoneNumber
                presenter.phoneItemClicked(phoneNumber)
            }
            R.id.view_vcard_ptt_one_at_one_button, R.id.view_vcard_ptt_one_at_one_label -> {
                presenter.startPttCall();
            }
            R.id.view_vcard_ibCallSoftPhoneButton -> presenter.callSoftphone()
        }
    }

    @MainThread
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // Whatever `willGoToParent` says, the display name is saved and false is returned.
        super.onBackPressed(willGoToParent)

        // Cuts trailing and leading whitespace
        val string = mDisplayName.text.toString()
        // Same trim as `String.trim`: any char with code at most a space counts as blank. For "
        // Bob " (length 6) `s` moves from 0 to 2 at 'B', then `e` moves from 5 to 4, giving "Bob".
        // An all-blank or empty string ends with `s` past `e`, so an empty string is saved.
        val len = string.length
        var s = 0
        var e = len - 1
        var spaceOrNoChar = false
        // The flag makes the loop first advance `s` from the left, then shrink `e` from the right
        // once a non-blank char is found.
        while (s <= e) {
            val c = if (!spaceOrNoChar) string[s] else string[e]
            val isSpaceOrNoChar = c.toInt() <= ' '.toInt()
            if (!spaceOrNoChar) {
                if (!isSpaceOrNoChar)
                    spaceOrNoChar = true
                else
                    s++
            } else {
                if (!isSpaceOrNoChar)
                    break
                else
                    e--
            }
        }

        presenter.saveChanges(string.subSequence(s, e + 1).toString())

        return false
    }

    @MainThread
    override fun onUpNavigationClicked(v: View) {
        // Cuts trailing and leading whitespace
        val string = mDisplayName.text.toString()
        // Duplicates the trim in `onBackPressed`; the trimmed name is saved before the base class
        // handles up navigation.
        val len = string.length
        var s = 0
        var e = len - 1
        var spaceOrNoChar = false
        while (s <= e) {
            val c = if (!spaceOrNoChar) string[s] else string[e]
            val isSpaceOrNoChar = c.toInt() <= ' '.toInt()
            if (!spaceOrNoChar) {
                if (!isSpaceOrNoChar)
                    spaceOrNoChar = true
                else
                    s++
            } else {
                if (!isSpaceOrNoChar)
                    break
                else
                    e--
            }
        }

        presenter.saveChanges(string.subSequence(s, e + 1).toString())

        super.onUpNavigationClicked(v)
    }

    /**
     * Copies every field of `screenData` into the views, then refreshes the phone rows, presence
     * and menu. It runs on each `DATA_UPDATED` and on every resume.
     */
    private fun updateUi() {
        val screenData = presenter.screenData

        mContactImage.setImageBitmap(screenData.contactImageBitmap)
        mContactNameInfo.text = screenData.contactNameInfoText
        mUsername.text = screenData.usernameText
        mDisplayName.setText(screenData.displayNameText)
        // Focus is cleared after setting the text so a refresh does not leave the name field in
        // editing mode.
        mDisplayName.clearFocus()
        // Read-only buddies get a disabled, unfocusable name field; the other branch turns editing
        // back on, because the same view is reused between refreshes.
        if (presenter.isReadOnly()) {
            mDisplayName.isFocusable = false
            mDisplayName.isEnabled = false
            mDisplayName.isCursorVisible = false
        } else {
            mDisplayName.isCursorVisible = true
            mDisplayName.isEnabled = true
            mDisplayName.isFocusableInTouchMode = true
        }

        mCompany.visibility = if (screenData.companyVisible) View.VISIBLE else View.GONE
        mCompany.text = screenData.companyText

        mSendEmailTitle.visibility = if (screenData.sendEmailFieldVisible) View.VISIBLE else View.GONE
        mSendEmailButton.visibility = if (screenData.sendEmailFieldVisible) View.VISIBLE else View.GONE
        mSendEmailButton.text = screenData.sendEmailButtonText

        mVccsLinkTitle.visibility = if (screenData.vccsFieldVisible) View.VISIBLE else View.GONE
        mVccsLinkButton.visibility = if (screenData.vccsFieldVisible) View.VISIBLE else View.GONE
        mVccsLinkButton.text = screenData.vccsButtonText
        // Listeners are set again on each refresh and capture that refresh's `screenData`, so a
        // click opens the link text shown at that moment. The view intent starts only if some app
        // can handle it, and otherwise the click does nothing.
        mVccsLinkButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(screenData.vccsButtonText))
            if (AndroidUtils.canHandleIntent(intent, activity)) {
                activity.startActivity(intent)
            }
        }
        // A long press copies the link text to the clipboard and returns true so the normal click
        // does not also fire.
        mVccsLinkButton.setOnLongClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("", screenData.vccsButtonText)
            clipboard.setPrimaryClip(clip)
            toastLong(getString(R.string.tLinkCopiedToClipboard))
            true
        }

        mUrlLinkTitle.visibility = if (screenData.urlFieldVisible) View.VISIBLE else View.GONE
        mUrlLinkButton.visibility = if (screenData.urlFieldVisible) View.VISIBLE else View.GONE
        mUrlLinkButton.text = screenData.urlButtonText
        mUrlLinkButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(screenData.urlButtonText))
            if (AndroidUtils.canHandleIntent(intent, activity)) {
                activity.startActivity(intent)
            }
        }
        mUrlLinkButton.setOnLongClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("", screenData.urlButtonText)
            clipboard.setPrimaryClip(clip)
            toastLong(getString(R.string.tLinkCopiedToClipboard))
            true
        }


        // The softphone button is wired through `@Clickable`/`onClick` to
        // `presenter.callSoftphone`, unlike the link buttons, which use their own listeners.
        mSoftphoneTitle.visibility = if (screenData.softphoneFieldVisible) View.VISIBLE else View.GONE
        mSoftphoneButton.visibility = if (screenData.softphoneFieldVisible) View.VISIBLE else View.GONE
        mSoftphoneButton.text = screenData.softphoneButtonText

        mPhoneContainer.visibility = if (screenData.phonesVisible) View.VISIBLE else View.GONE
        mPhonesDivider.visibility = if (screenData.phonesVisible) View.VISIBLE else View.GONE

        // Push-to-talk visibility comes from the global one-to-one setting, not from `screenData`.
        mPttOneAtOneLabel.visibility = if (BriaGraph.pushToTalk.isOneToOneEnabled) View.VISIBLE else View.GONE;
        mPttOneAtOneButton.visibility = if (BriaGraph.pushToTalk.isOneToOneEnabled) View.VISIBLE else View.GONE;

        updatePhoneList()

        updatePresence()

        // Makes `updateMenuItems` run again, so the delete item follows the current read-only
        // state.
        invalidateMenu()
    }

    /**
     * When phones are hidden it returns before clearing, leaving earlier rows in the hidden
     * container; otherwise it removes all rows and inflates one per item. A null `phoneItems`
     * leaves the list empty.
     */
    private fun updatePhoneList() {
        val screenData = presenter.screenData
        if (!screenData.phonesVisible) return

        mListView.removeAllViews()
        val inflater = activity.layoutInflater
        val phoneItems = screenData.phoneItems ?: return
        for (phone in phoneItems) {
            val row = inflater.inflate(R.layout.view_vcard_screen_phone_item, null)
            val linearLayout = row as LinearLayout
            // The tag lets `onClick` read back the number for this row, and `this` is the click
            // listener, so taps go to the phone-item branch.
            linearLayout.tag = phone.number
            linearLayout.setOnClickListener(this)
            val type = linearLayout.findViewById<TextView>(R.id.view_vcard_screen_phone_item_type)
            val number = linearLayout.findViewById<TextView>(R.id.view_vcard_screen_phone_item_number)
            type.text = phone.type
            number.text = phone.number?.number
            mListView.addView(linearLayout)
        }
    }

    private fun updatePresence() {
        val screenData = presenter.screenData
        // A resource ID of 0 means no icon, and the previous icon is then kept.
        if (screenData.presenceIconResId != 0) {
            mPresenceIcon.setImageResource(screenData.presenceIconResId)
        }
        toolbar!!.subtitle = screenData.presenceNoteText
    }

    /**
     * The phone-action dialog hosts `PHONE_ACTION_SELECT` as a bottom sheet and passes it the
     * bundle from the `SHOW_PHONE_ITEM_ACTIONS_DIALOG` event. The delete confirmation cannot be
     * cancelled by tapping outside: Yes calls `handleDeleteBuddy`, No just dismisses.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? { return when (which) {
        PHONE_ITEM_ACTIONS_DIALOG_ID -> ScreenHolderDialog.builder(activity).screen(EScreenList.PHONE_ACTION_SELECT).bottomSheet().bundle(data).build()
        DELETE_BUDDY_DIALOG -> {
            val msg = getString(R.string.tAreYouSureDialog)
            AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                    .setPositiveButton(getString(R.string.tYes)) { di, i -> presenter.handleDeleteBuddy() }
                    .setNegativeButton(getString(R.string.tNo)) { dialogInterface, _ -> dialogInterface.dismiss() }.create()
        }
        else -> {
            // Unknown IDs are logged and left to the base class.
            Log.w(TAG, "createDialog: which [$which] is not handled")
            super.createDialog(which, data)
        }
    }}

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Read-only buddies cannot be deleted, so the item is removed from the menu rather than
        // disabled.
        if (presenter.isReadOnly()) {
            menu.removeItem(R.id.miBuddyDetailsDelete)
        }
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // Only the delete item is handled here, by asking for confirmation first; every other item
        // goes to the base class.
        if (menuItem.itemId != R.id.miBuddyDetailsDelete) {
            return super.onMenuItemClick(menuItem)
        }

        showDialog(DELETE_BUDDY_DIALOG)
        return true
    }

    /**
     * Runs for `START_ACTIVITY` events and shows a toast instead of starting the intent when no
     * installed app can handle it.
     */
    private fun startEmailActivity(intentToSend: Intent) {
        if (AndroidUtils.canHandleIntent(intentToSend, activity)) {
            activity.startActivity(intentToSend)
        } else {
            toastShort(R.string.tInvalidEmailClient)
        }
    }
}
