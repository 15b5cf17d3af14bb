/*
 * Shows one contact's details and lets the user act on them, with the presenter holding the data
 * and this screen only rendering it. onStart subscribes to the presenter and starts it, after
 * which presenter events arrive in onPresenterEvent and each refresh method reads presenter
 * properties into the injected views. Clicks, menu items, the phone-row push-to-talk buttons and
 * dialog buttons call back into the presenter, so the loop runs presenter to event to view to
 * presenter. Dialogs are built on demand in createDialog from ids in the companion object, and
 * deleting first needs the write-contacts permission, either already held or granted through
 * onRequestPermissionsResult.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.Events
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.snackbar.Snackbar

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
open class ContactDisplayScreen<Presenter : ContactDisplayPresenter> : AbstractScreen<Presenter>() {

    /**
     * Injected views stay null until injection runs; the refresh methods use !! on several of
     * them, so those methods throw if called before the views exist.
     */
    @InjectView(R.id.contact_display_screen_contact_image_holder) private var mImageHolder: RelativeLayout? = null
    @InjectView(R.id.contact_display_screen_basic_info) private var mBasicInfoHolder: LinearLayout? = null
    @InjectView(R.id.contact_display_screen_contact_image) private var mContactPhoto: ImageView? = null
    @InjectView(R.id.contact_display_screen_name) private var mContactName: TextView? = null
    @InjectView(R.id.contact_display_screen_company) private var mCompany: TextView? = null
    @InjectView(R.id.contact_display_screen_phones_fake_list) private var mPhoneListContainer: LinearLayout? = null
    @InjectView(R.id.contact_display_screen_presence_image) private var mPresenceImage: ImageView? = null
    @InjectView(R.id.contact_display_screen_send_im_title) private var mSendImTitle: TextView? = null
    @Clickable @InjectView(R.id.contact_display_screen_send_im_button) private var mSendImButton: TextView? = null
    @InjectView(R.id.contact_display_screen_send_mail_title) private var mSendEmailTitle: TextView? = null
    @Clickable @InjectView(R.id.contact_display_screen_send_mail_button) private var mSendEmailButton: TextView? = null
    @InjectView(R.id.contact_display_screen_divider) private var mDivider: View? = null

    /**
     * Events whose type is not an Events value are ignored; for the toast and email cases the
     * payload is force-unwrapped, so a null payload there throws.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if(event.getType() is Events) {
            val type = event.getType() as Events
            Log.i(TAG, "Presenter Event: ${type.name}")

            when (type) {
                Events.SHOW_INFO_SHORT -> toastShort((event.getData() as String?)!!)
                Events.SHOW_INFO_LONG -> toastLong((event.getData() as String?)!!)
                Events.START_EMAIL_ACTIVITY -> startEmailActivity((event.getData() as Intent?)!!)
                Events.CONTACT_UPDATED -> updateScreenData()
                Events.PHOTO_UPDATED -> updatePhoto()
                Events.PRESENCE_UPDATED -> updatePresence()
                // A change to the phone numbers can change the divider, the menu, the rows and
                // both send buttons, so all of them are refreshed together here.
                Events.PHONE_NUMBERS_UPDATED -> {
                    updateDivider()
                    invalidateMenu()
                    updatePhoneList()
                    updateSendImButton()
                    updateSendEmailButton()
                }
                Events.PHONE_SELECT -> showDialog(PHONE_NUMBER_ACTIONS_DIALOG, event.getData() as Bundle?)
                Events.SHOW_IM_CONVERSATION -> mCoordinator.flow(event.getData() as Bundle?).goTo(EScreenList.CONVERSATION)
                Events.SHOW_DIALER -> mCoordinator.flow(event.getData() as Bundle?).goTo(EScreenList.DIALER)
                // When this screen is hosted inside a dialog, going up closes that dialog instead
                // of moving back in the navigation flow.
                Events.GO_UP -> if (isInsideDialog()) dismissScreenHolderDialog() else coordinator.flow().goUp()
                Events.CALL_ENDED -> dismissDialog(14536705)
                else -> {}
            }
        }
    }

    private fun startEmailActivity(emailIntent: Intent) {
        // The chooser wraps the presenter's email intent; resolveActivity returns null when no app
        // can handle it, and a snackbar is shown in that case, because startActivity would throw
        // ActivityNotFoundException.
        val intent = Intent.createChooser(emailIntent, getString(R.string.contact_view_button_send_email))
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            Snackbar.make(mSendEmailButton!!, R.string.tInvalidEmailClient, Snackbar.LENGTH_SHORT).show()
        }
    }

    @MainThread
    override fun onStart(args: Bundle?) {
        super.onStart(args)
        // The screen subscribes before calling start, so it is already listening when the
        // presenter begins its work.
        presenter.subscribe(this)
        presenter.start(args)

        invalidateMenu()
    }

    @MainThread
    override fun onStop(hasFinished: Boolean) {
        super.onStop(hasFinished)

        // Unsubscribing here stops presenter events from reaching a stopped screen.
        presenter.unsubscribe()
    }

    @MainThread
    override fun onNewConfig(newConfig: Bundle?) {
        super.onNewConfig(newConfig)
        presenter.newConfig(newConfig)
    }

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        Log.d(TAG, "onClick: ${v.id}")
        when (v.id) {
            R.id.contact_display_screen_send_im_title, R.id.contact_display_screen_send_im_button -> presenter.sendIm()
            R.id.contact_display_screen_send_mail_title, R.id.contact_display_screen_send_mail_button -> presenter.sendEmail()
            // The tag is the row index set in updatePhoneList; a view reaching this branch without
            // an Int tag would throw on the cast.
            R.id.phone_list_item_number, R.id.phone_list_item_holder -> presenter.phoneSelected(v.tag as Int)
        }
    }

    /**
     * Each optional item is either removed or kept according to presenter state; for a remote
     * contact, for example, add-to-native stays but is disabled while loading, and the plain
     * favourite item is removed.
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)

        if(!presenter.shouldDisplayEditContactMenu()) {
            menu.removeItem(R.id.miContactDetailsEdit)
        } else {
            menu.findItem(R.id.miContactDetailsEdit).let {
                it.isEnabled = !presenter.isLoading
            }
        }

        if(!presenter.isRemoteContact) {
            menu.removeItem(R.id.miContactDetailsAddToNative)
        } else {
            menu.findItem(R.id.miContactDetailsAddToNative).let {
                it.isEnabled = !presenter.isLoading
            }
        }

        if(presenter.isRemoteContact) {
            menu.removeItem(R.id.miContactDetailsFav)
        }

        if(!presenter.shouldDisplayDeleteContactMenu()) {
            menu.removeItem(R.id.miContactDetailsDelete)
        }

        // The favourite icon shows the current state; after a toggle, onMenuItemClick invalidates
        // the menu so this method runs again and swaps the icon.
        if(presenter.canDisplayFavoriteToggle()) {
            if(presenter.isFavorite) {
                menu.findItem(R.id.miContactDetailsToggleFavorite).setIcon(R.drawable.btn_favorite_selected)
            } else {
                menu.findItem(R.id.miContactDetailsToggleFavorite).setIcon(R.drawable.btn_favorite_unselected)
            }
        } else {
            menu.removeItem(R.id.miContactDetailsToggleFavorite)
        }
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when(menuItem.itemId){
            R.id.miContactDetailsAddToNative -> {
                Log.d(TAG, "Append LDAP contact to native handler")
                // Builds the edit screen's arguments for add mode with the LDAP filter type,
                // passing the presenter's nickname as the contact id.
                val bundle = Bundle(3)
                bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.LDAP)
                bundle.putString("CONTACT_ID", presenter.nickname)
                goToContactEdit(bundle)
            }

            // The confirmation dialog appears at once only if the permission is already held;
            // otherwise onRequestPermissionsResult shows it once the request is granted.
            R.id.miContactDetailsDelete -> if(checkOrRequestContactsPermission(PERMISSION_REQUEST_WRITE_CONTACTS)) {
                showDialog(DELETE_CONTACT_DIALOG)
            }

            R.id.miContactDetailsToggleFavorite -> {
                presenter.toggleFavorite()
                invalidateMenu()
            }

            R.id.miContactDetailsEdit -> goToContactEdit(presenter.editContactBundle)

            else -> return super.onMenuItemClick(menuItem)
        }
        return true
    }

    /**
     * In tablet mode the edit screen opens as an overlay dialog over this one; otherwise the flow
     * navigates to it with the same bundle.
     */
    protected fun goToContactEdit(bundle: Bundle) {
        if(isInTabletMode) {
            showDialog(CONTACT_EDIT_OVERLAY, bundle)
        } else {
            mCoordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    override fun getPresenterClass(): Class<Presenter> {
        // The cast is unchecked, so this returns ContactDisplayPresenter's class whatever type
        // Presenter is bound to.
        return ContactDisplayPresenter::class.java as Class<Presenter>
    }

    /**
     * Open so subclasses can refresh more on a contact update; the base version refreshes the
     * title and the name and company views.
     */
    protected open fun updateScreenData() {
        updateTitle()
        updateBasicInfo()
    }

    private fun updateBasicInfo() {
        mContactName!!.text = presenter.displayName
        // TextUtils.isEmpty is true for both null and an empty string, so a missing name hides its
        // view instead of leaving a blank line.
        setViewVisibility(mContactName, !TextUtils.isEmpty(presenter.displayName))
        mCompany!!.text = presenter.company
        setViewVisibility(mCompany, !TextUtils.isEmpty(presenter.company))
    }

    private fun updatePhoto() {
        // A null photo leaves whatever image the view already shows in place.
        if(presenter.contactPhoto != null) {
            mContactPhoto!!.setImageBitmap(presenter.contactPhoto)
        }
    }

    private fun updatePresence() {
        val icon = presenter.presenceIcon
        mPresenceImage!!.setImageDrawable(icon)
        // The icon view is hidden when there is no icon; the toolbar is force-unwrapped, so this
        // throws if the screen has no toolbar.
        setViewVisibility(mPresenceImage, icon!=null)
        toolbar!!.subtitle = presenter.presenceNote
    }

    private fun updateSendImButton() {
        setViewVisibility(mSendImButton, presenter.isSendImButtonVisible)
        setViewVisibility(mSendImTitle, presenter.isSendImButtonVisible)
    }

    private fun updateSendEmailButton() {
        setViewVisibility(mSendEmailButton, presenter.isSendMailButtonVisible)
        setViewVisibility(mSendEmailButton, presenter.isSendMailButtonVisible)
        setViewVisibility(mSendEmailTitle, presenter.isSendMailButtonVisible)
        mSendEmailButton!!.text = presenter.email
    }

    private fun updateDivider() {
        setViewVisibility(mDivider, presenter.isDividerVisible)
    }

    /**
     * The list is rebuilt from scratch on every call: old rows are removed, then one row is
     * inflated per holder, with attachToRoot false so the row is added only after it is filled and
     * customized.
     */
    private fun updatePhoneList() {
        mPhoneListContainer!!.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        val holders = presenter.phoneNumberHolders
        for (i in holders.indices) {
            val holderView = inflater.inflate(R.layout.phone_list_item, mPhoneListContainer, false) as RelativeLayout
            val typeView = holderView.findViewById<View>(R.id.phone_list_item_type) as TextView
            val numberView = holderView.findViewById<View>(R.id.phone_list_item_number) as TextView
            val pttButton = holderView.findViewById<ImageView>(R.id.phone_list_item_ptt)
            val holder = holders[i]
            // Each click listener captures its own holder, so a row's push-to-talk button calls
            // with that row's fullNumber, while the row text shows holder.number.
            if (presenter.pttVisible) {
                pttButton.visibility = View.VISIBLE
                pttButton.setOnClickListener {
                    presenter.startPttCall(holder.fullNumber)
                }
            } else {
                pttButton.visibility = View.GONE
            }
            // The row index is read back in onClick to select the number
            holderView.tag = i
            holderView.setOnClickListener(this)
            typeView.text = holder.type
            numberView.text = holder.number
            // Each row is passed to a customizer from the shared factory before it is added to the
            // container.
            val customizer = BriaGraph.abstractCustomizerFactory.getCustomizer(ViewGroup::class.java)
            customizer.setTarget(holderView)
            customizer.applyChanges()
            mPhoneListContainer!!.addView(holderView)
        }
    }

    /**
     * Matches the id given to showDialog; ids not handled here fall through to the base class.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(4)
                    .bundle(data)
                    .build()
        } else if (which == DELETE_CONTACT_DIALOG) {
            // Delete confirmation cannot be dismissed by back or an outside tap; only Yes calls
            // the presenter's delete, and No just closes it.
            return AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.tAreYouSureDialog))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tYes)) { dialog, id -> presenter.handleDeleteContact() }
                    .setNegativeButton(getString(R.string.tNo)) { _, _ -> }
                    .create()
        } else if (which == PHONE_NUMBER_ACTIONS_DIALOG) {
            // The phone-actions screen opens as a bottom sheet, using the bundle that came with
            // the PHONE_SELECT event.
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.PHONE_ACTION_SELECT)
                    .bottomSheet()
                    .bundle(data)
                    .build()
        }

        return super.createDialog(which, data)
    }

    /**
     * The title follows the contact's display name and is null when the presenter has none.
     */
    override fun getTitle(): String? {
        return presenter.displayName
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        // The presenter writes the current contact info into the bundle before the base class
        // saves its own state.
        presenter.getCurrentContactInfo(stateBundle)
        super.onSaveState(stateBundle)
    }

    /**
     * Hidden views use GONE, so they take no space in the layout; a null view is skipped.
     */
    private fun setViewVisibility(view: View?, visible: Boolean) {
        view?.visibility = if(visible) View.VISIBLE else View.GONE
    }

    /**
     * Returns true only when the permission is held; if the user chose never to be asked again, a
     * toast explains instead, and otherwise a request with a rationale string is started. Both of
     * those paths return false.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        if(checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            return true
        } else if(isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
            toastLong(getString(R.string.tContactsNoPermission))
        } else {
            requestPermission(Manifest.permission.WRITE_CONTACTS, requestCode, getString(R.string.tPermissionContacts))
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; an empty array, as when the request is cancelled, does
        // nothing.
        if(grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                PERMISSION_REQUEST_WRITE_CONTACTS -> showDialog(DELETE_CONTACT_DIALOG)
            }
        }
    }

    companion object {
        private const val TAG = "ContactDisplayScreen"

        /**
         * The request code is passed to requestPermission and matched in
         * onRequestPermissionsResult to reopen the delete dialog.
         */
        private const val PERMISSION_REQUEST_WRITE_CONTACTS = 142

        /**
         * These dialog ids link the showDialog calls to the branches in createDialog.
         */
        private var DELETE_CONTACT_DIALOG = 13631489
        private var PHONE_NUMBER_ACTIONS_DIALOG = 11337729
        private var CONTACT_EDIT_OVERLAY = 13500417
    }
}
