/*
 * Binds the contact form's views to ContactEditPresenter. The opening bundle is handed over once,
 * in onStart; after that the screen redraws on presenter events and copies typed text back before
 * any action that redraws or saves. Number rows are built in code, one per entry of
 * presenter.phoneNumbers, and write into those PhoneNumber objects as the user types. mUpdating
 * keeps setText calls made while redrawing from writing back into the numbers. Closing always goes
 * through leave, which dismisses the dialog holder, goes up in the coordinator flow, or falls back
 * to the back press.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputLayout
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The contact form: photo, names, company, extension and the numbers, each with its type. The
 * bundle the screen is opened with goes to the presenter, which loads or starts the contact.
 */
@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
@StayUnderKeyboard
open class ContactEditScreen<P : ContactEditPresenter> : AbstractScreen<P>() {

    @Clickable
    @InjectView(R.id.contact_edit_photo)
    protected var mContactPhoto: ImageView? = null

    @InjectView(R.id.contact_edit_first_name)
    protected var mFirstName: EditText? = null

    @InjectView(R.id.contact_edit_last_name)
    protected var mLastName: EditText? = null

    @InjectView(R.id.contact_edit_company_container)
    protected var mCompanyContainer: TextInputLayout? = null

    @InjectView(R.id.contact_edit_company)
    protected var mCompany: EditText? = null

    /** The extension field; hidden for contacts that have no extension. */
    @InjectView(R.id.contact_edit_extension)
    protected var mPresenceExtension: EditText? = null

    @InjectView(R.id.contact_edit_phones)
    protected var mPhones: LinearLayout? = null

    @Clickable
    @InjectView(R.id.contact_edit_phone_add)
    protected var mPhoneAdd: View? = null

    /** True while the fields are being filled from the presenter. */
    protected var mUpdating = false

    /** The bundle still to hand to the presenter once the screen has started. */
    private var mPendingBundle: Bundle? = null

    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<out P> = ContactEditPresenter::class.java as Class<out P>

    /**
     * Null until the presenter's setBundle has set a title.
     */
    override fun getTitle(): String? = presenter.getTitle()

    @MainThread
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // With a restored state the opening bundle is not handed over again; onStart then only
        // redraws from the presenter.
        if (!isStateRestored) {
            mPendingBundle = mBundle
        }
    }

    @MainThread
    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        // A new config takes the place of any pending bundle and starts the form over at the next
        // onStart.
        if (config != null) {
            mPendingBundle = config
        }
    }

    @MainThread
    override fun onStart(state: Bundle?) {
        super.onStart(state)
        // Subscribing before setBundle lets events fired during setBundle, such as UPDATE_TITLE
        // and the add path's UPDATE_SCREEN, reach this screen.
        presenter.subscribe(this)
        val pending = mPendingBundle
        // Cleared before use, so later starts only redraw.
        mPendingBundle = null
        if (pending != null) {
            presenter.setBundle(pending)
        } else {
            updateScreenData()
            updatePhoto()
        }
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        // Typed names go into the contact before unsubscribing, so they survive the stop and the
        // redraw at the next start.
        readFields()
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        when (event.type) {
            ContactEditPresenter.Events.UPDATE_SCREEN -> updateScreenData()
            ContactEditPresenter.Events.UPDATE_PHOTO -> updatePhoto()
            ContactEditPresenter.Events.UPDATE_TITLE -> updateTitle()
            // The presenter sends messages that are already resolved strings.
            ContactEditPresenter.Events.SHOW_INFO -> toastShort(event.data as String?)
            ContactEditPresenter.Events.SHOW_ERROR -> toastLong(event.data as String?)
            ContactEditPresenter.Events.CONTACT_SAVED -> onContactSaved(event.data as Bundle?)
            ContactEditPresenter.Events.CONTACT_DISMISSED_UP -> leave()
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.mi_edit_save -> {
                // Names are copied from the fields only on demand, so they are read before saving;
                // numbers are already written by the row watchers.
                readFields()
                presenter.handleSaveContact(false)
                true
            }
            R.id.mi_edit_discard -> {
                leave()
                true
            }
            else -> super.onMenuItemClick(item)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Request code 210 falls in the range the presenter passes to its avatar helper.
            R.id.contact_edit_photo -> activity.startActivityForResult(
                    Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ContactEditPresenter.REQUEST_PICK_PHOTO)
            R.id.contact_edit_phone_add -> {
                // Adding redraws every field from the contact, so typed names must be read first
                // or they would be reset.
                readFields()
                presenter.addPhoneNumber()
            }
            else -> super.onClick(v)
        }
    }

    /** Fills the fields from the presenter's contact and builds one row per number. */
    protected open fun updateScreenData() {
        // Draws nothing while there is no contact yet, for example while an edit is still loading.
        val contact = presenter.contact ?: return
        // setText on the number fields fires afterTextChanged; this flag stops those calls from
        // writing back.
        mUpdating = true
        mFirstName?.setText(contact.firstName ?: "")
        mLastName?.setText(contact.lastName ?: "")
        mCompany?.setText(presenter.getCompany())
        mPresenceExtension?.setText(contact.extension ?: "")
        val phones = mPhones
        if (phones != null) {
            // Every row is rebuilt, so each row's index matches the current list.
            phones.removeAllViews()
            presenter.phoneNumbers.forEachIndexed { index, phone -> phones.addView(createPhoneRow(index, phone)) }
        }
        mUpdating = false
    }

    private fun createPhoneRow(index: Int, phone: PhoneNumber): View {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        val type = Button(activity)
        type.text = phone.getSubTypeString(activity)
        type.isEnabled = presenter.shouldBePhoneTypeClickable()
        // The choice changes the same PhoneNumber object that the row shows.
        type.setOnClickListener { showPhoneTypeChoice(phone) }
        val number = EditText(activity)
        number.hint = getString(R.string.tContactEditNumber)
        number.inputType = android.text.InputType.TYPE_CLASS_PHONE
        number.setText(phone.number)
        number.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Writes straight into the presenter's list element, "" for null.
                if (!mUpdating) phone.number = s?.toString() ?: ""
            }
        })
        val remove = Button(activity)
        remove.text = getString(R.string.tContactEditRemoveNumber)
        remove.setOnClickListener {
            readFields()
            // The index is fixed when the row is built; it stays valid because every removal fires
            // UPDATE_SCREEN, which rebuilds all rows.
            presenter.removePhoneNumber(index)
        }
        row.addView(type)
        row.addView(number, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(remove)
        return row
    }

    private fun showPhoneTypeChoice(phone: PhoneNumber) {
        // Labels come from the same getSubTypeString as the row buttons, built in PHONE_TYPES
        // order, so which indexes PHONE_TYPES directly.
        val labels = PHONE_TYPES.map { PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, it, "").getSubTypeString(activity) }
        AlertDialog.Builder(activity)
                .setTitle(R.string.tContactEditNumberType)
                .setItems(labels.toTypedArray()) { _, which ->
                    phone.subType = PHONE_TYPES[which]
                    // Names are read before the redraw so typed text survives; choosing
                    // SOFTPHONE_CODE makes the row a softphone on save.
                    readFields()
                    updateScreenData()
                }
                .show()
    }

    private fun updatePhoto() {
        val photo: Bitmap? = presenter.photo
        if (photo != null) {
            mContactPhoto?.setImageBitmap(photo)
        } else {
            mContactPhoto?.setImageResource(R.drawable.default_avatar)
        }
    }

    /** Hands the typed names, company and extension to the presenter's contact. */
    private fun readFields() {
        val contact = presenter.contact ?: return
        presenter.setNames(mFirstName?.text?.toString() ?: "", mLastName?.text?.toString() ?: "",
                mCompany?.text?.toString() ?: "")
        // The extension is read only while its field is visible, so a hidden field leaves the
        // contact's extension unchanged.
        if (mPresenceExtension?.visibility == View.VISIBLE) {
            contact.extension = mPresenceExtension?.text?.toString()?.trim()
        }
    }

    /**
     * A saved contact is shown, unless the bundle has none to show or asks to go up
     * ("FORCE_GO_UP"), or the form was opened over another screen.
     */
    private fun onContactSaved(data: Bundle?) {
        // The bundle from ContactEditPresenter itself never sets FORCE_GO_UP, so for it the choice
        // rests on data being non-null and on isInsideDialog.
        if (data == null || data.getBoolean("FORCE_GO_UP") || isInsideDialog) {
            leave()
        } else {
            coordinator.flow(data).goTo(EScreenList.CONTACT_DISPLAY)
        }
    }

    private fun leave() {
        hideKeyboard()
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        } else if (coordinator == null || !coordinator.flow().goUp()) {
            activity.onBackPressed()
        }
    }

    companion object {
        /** The number types offered: mobile, home, work, main, other, softphone. */
        private val PHONE_TYPES = intArrayOf(2, 1, 3, 12, 7, PhoneNumber.SOFTPHONE_CODE)
    }
}
