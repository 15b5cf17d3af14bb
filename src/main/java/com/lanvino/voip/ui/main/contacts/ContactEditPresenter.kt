/*
 * Holds the contact form's state between the screen and the contacts store. setBundle picks add or
 * edit; the edit path loads the contact asynchronously, and the screen redraws on the UPDATE_*
 * events. Numbers are edited as copies in mCurrentPhoneNumbers, so the contact's own lists change
 * only when setCurrentPhonesToContact runs inside validateData before a save. Photos come either
 * from the contact, loaded on an io thread, or from the avatar helper, whose results arrive
 * through onActivityResult and onContactImageSelected. All Rx work is held in one
 * CompositeDisposable that onDestroy clears.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.contacts.EValidationResult
import com.lanvino.voip.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Adds or edits a phone contact. The screen's bundle names the action (KEY_SCREEN_ACTION): ACTION_ADD
 * starts a new contact, filled from KEY_DISPLAY_NAME, KEY_CONTACT_PHONE_NUMBER / KEY_PHONE_TYPE or
 * an LDAP entry; ACTION_EDIT loads the contact CONTACT_ID and can add a number to it. The numbers
 * are edited in mCurrentPhoneNumbers (softphones with the subtype PhoneNumber.SOFTPHONE_CODE) and
 * go back into the contact on save, which goes through the contacts API.
 */
open class ContactEditPresenter : AbstractPresenter(), IContactEditAvatarHelperObserver {

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_SCREEN,
        UPDATE_PHOTO,
        UPDATE_TITLE,
        SHOW_INFO,
        SHOW_ERROR,
        CONTACT_SAVED,
        CONTACT_DISMISSED_UP
    }

    /**
     * The contact the form writes into: names and company go to it at once through setNames,
     * numbers only when saving.
     */
    protected var mContact: Contact? = null
    /** The contact as loaded; null while adding. */
    protected var mOriginalContact: Contact? = null
    /**
     * Working copies of the numbers and softphones; the screen's number rows write into these
     * objects in place.
     */
    protected val mCurrentPhoneNumbers: MutableList<PhoneNumber> = ArrayList()

    private var mTitle: String? = null
    /**
     * Used only to complete softphone addresses that have no domain.
     */
    private var mAccountNickname: String? = null
    private var mPhoto: Bitmap? = null
    /**
     * clear() in onDestroy disposes pending loads and saves but leaves the container usable.
     */
    private val mDisposables = CompositeDisposable()
    /**
     * Created on first use, which onCreate triggers when it registers this presenter with the
     * helper.
     */
    private val mAvatarHelper by lazy { ContactEditAvatarHelper(context) }

    val contact: Contact? get() = mContact
    val phoneNumbers: List<PhoneNumber> get() = mCurrentPhoneNumbers
    val photo: Bitmap? get() = mPhoto
    val imageCaptureUri: Uri? get() = mAvatarHelper.imageCaptureUri

    @MainThread
    override fun onCreate() {
        super.onCreate()
        // Registers for onContactImageSelected callbacks; detached again in onDestroy.
        mAvatarHelper.observable.attachWeakObserver(this)
    }

    @MainThread
    override fun onDestroy() {
        mAvatarHelper.observable.detachObserver(this)
        mDisposables.clear()
        super.onDestroy()
    }

    fun getTitle(): String? = mTitle

    protected fun setTitle(title: String) {
        mTitle = title
        // Fired without data; the screen reads the title back through getTitle.
        firePresenterEvent(Events.UPDATE_TITLE)
    }

    /** Takes the bundle the screen was opened with; one that this presenter can't use closes it. */
    fun setBundle(bundle: Bundle?) {
        if (!validateBundle(bundle)) {
            Log.w(TAG, "Invalid bundle: $bundle")
            // The screen leaves on this event; mContact stays null, so later calls that need a
            // contact return early.
            firePresenterEvent(Events.CONTACT_DISMISSED_UP)
            return
        }
        mAccountNickname = bundle!!.getString(KEY_ACCOUNT_NICKNAME)
        // validateBundle has already limited the action to ACTION_ADD or ACTION_EDIT. The add path
        // fires UPDATE_SCREEN at once; the edit path fires it only when the load succeeds.
        if (bundle.get(KEY_SCREEN_ACTION) == ACTION_EDIT) {
            prepareContact(bundle)
        } else {
            actionAdd(bundle)
            firePresenterEvent(Events.UPDATE_SCREEN)
        }
    }

    /**
     * Rejects a null bundle, an unknown action or a BROADWORKS contact type; a missing
     * CONTACT_TYPE passes.
     */
    protected open fun validateBundle(bundle: Bundle?): Boolean {
        if (bundle == null) return false
        val action = bundle.get(KEY_SCREEN_ACTION)
        if (action != ACTION_ADD && action != ACTION_EDIT) return false
        return when (bundle.getSerializable("CONTACT_TYPE")) {
            EContactsFilterType.BROADWORKS -> false
            else -> true
        }
    }

    protected open fun actionAdd(bundle: Bundle) {
        setTitle(getString(R.string.tAddContact))
        // Only an LDAP entry is used as a source; a missing id, a missing module or an unknown
        // entry all give null and a blank contact.
        val source = if (bundle.getSerializable("CONTACT_TYPE") === EContactsFilterType.LDAP)
            bundle.getString("CONTACT_ID")?.let { id -> BriaGraph.ldapModule?.getContact(id) }
                    ?.let { LdapContactDataConversion.getDirectoryContact(it) }
        else null
        // Type is forced to LOCAL and the id emptied, so even a copy of an LDAP entry is saved as
        // a new phone contact: handleSaveContact creates when the id is empty.
        val contact = if (source != null) Contact(source) else Contact(Contact.Type.LOCAL, "")
        contact.type = Contact.Type.LOCAL
        contact.id = ""
        // A blank name is ignored. Example: "Ann" on a contact with no first or last name becomes
        // both displayName and firstName; names taken from an LDAP entry are kept.
        bundle.getString(KEY_DISPLAY_NAME)?.takeIf { it.isNotBlank() }?.let {
            contact.displayName = it
            if (contact.firstName.isNullOrEmpty() && contact.lastName.isNullOrEmpty()) contact.firstName = it
        }
        mContact = contact
        mOriginalContact = null
        // The bundle's number must be added before the clone, so that it appears among the edited
        // rows.
        addNumberFromBundle(bundle)
        clonePhonesFromContact()
        updateContactPhoto()
    }

    protected open fun prepareContact(bundle: Bundle) {
        setTitle(getString(R.string.tContactEditTitle))
        val contactId = bundle.getString("CONTACT_ID")
        if (contactId.isNullOrEmpty()) {
            firePresenterEvent(Events.CONTACT_DISMISSED_UP)
            return
        }
        // The Maybe's three callbacks cover found, failed and not found; the last two both close
        // the form.
        mDisposables.add(BriaGraph.startContactsSearch().byId(contactId).asMaybe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ found ->
                    mContact = found
                    // A separate copy, so edits to mContact leave it untouched; it being non-null
                    // lets a save update instead of create.
                    mOriginalContact = Contact(found)
                    // Same order as in actionAdd: the bundle's number joins the loaded contact
                    // before the numbers are copied.
                    addNumberFromBundle(bundle)
                    clonePhonesFromContact()
                    updateContactPhoto()
                    firePresenterEvent(Events.UPDATE_SCREEN)
                    logContactData()
                }, { error ->
                    Log.e(TAG, "Cannot load contact $contactId", error)
                    firePresenterEvent(Events.CONTACT_DISMISSED_UP)
                }, {
                    Log.w(TAG, "No contact $contactId")
                    firePresenterEvent(Events.CONTACT_DISMISSED_UP)
                }))
    }

    /** Adds KEY_CONTACT_PHONE_NUMBER to the contact, as a softphone when KEY_PHONE_TYPE says so. */
    private fun addNumberFromBundle(bundle: Bundle) {
        val contact = mContact ?: return
        val number = bundle.getString(KEY_CONTACT_PHONE_NUMBER)
        if (number.isNullOrBlank()) return
        // Subtype 2 when the key is missing, the same default that addPhoneNumber uses and the
        // first of the screen's PHONE_TYPES.
        val type = bundle.getInt(KEY_PHONE_TYPE, 2)
        val phone = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type, number)
        if (type == PhoneNumber.SOFTPHONE_CODE) contact.softphones.add(phone) else contact.phones.add(phone)
    }

    /** Copies the contact's numbers and softphones into the edited list. */
    protected open fun clonePhonesFromContact() {
        // Cleared first, so a repeated call does not duplicate rows; with no contact the list is
        // left empty.
        mCurrentPhoneNumbers.clear()
        val contact = mContact ?: return
        // Copies, so editing rows does not touch the contact until save.
        contact.phones.mapTo(mCurrentPhoneNumbers) { PhoneNumber(it) }
        // Softphones are rebuilt with SOFTPHONE_CODE whatever their stored subtype, which is how
        // setCurrentPhonesToContact tells them apart later; a null address becomes "".
        contact.softphones.mapTo(mCurrentPhoneNumbers) {
            PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, it.number ?: "")
        }
    }

    /** Puts the non-empty edited numbers back: softphones apart from the phone numbers. */
    protected fun setCurrentPhonesToContact() {
        val contact = mContact ?: return
        // Rows left blank are dropped, so a row that was added but never filled vanishes on save.
        val filled = mCurrentPhoneNumbers.filter { !it.number.isNullOrBlank() }
        contact.phones = filled.filter { it.subType != PhoneNumber.SOFTPHONE_CODE }.mapTo(ArrayList()) { PhoneNumber(it) }
        contact.softphones = filled.filter { it.subType == PhoneNumber.SOFTPHONE_CODE }
                .mapTo(ArrayList()) { PhoneNumber(it.mainType, it.subType, completeSoftphone(it.number.trim())) }
    }

    /** A softphone without a domain gets the one of the account the contact is added for. */
    private fun completeSoftphone(address: String): String {
        val nickname = mAccountNickname ?: return address
        if (address.contains("@")) return address
        val domain = BriaGraph.accounts.getAccountByNickname(nickname)?.getStr(EAccountSetting.Domain)
        return if (domain.isNullOrEmpty()) address else "$address@$domain"
    }

    /** Loads the contact's photo for the screen; a picked photo replaces it. */
    protected fun updateContactPhoto() {
        // Reset before loading, so a contact without a photo shows the default image.
        mPhoto = null
        val contact = mContact ?: return
        // If the Maybe completes empty, no event is fired and mPhoto stays null.
        mDisposables.add(contact.getPhotoAsMaybe(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap ->
                    mPhoto = bitmap
                    firePresenterEvent(Events.UPDATE_PHOTO)
                }, PhotoLoadErrorLogger))
    }

    protected fun logContactData() {
        debug("Editing $mContact with ${mCurrentPhoneNumbers.size} numbers")
    }

    open fun getCompany(): String = mContact?.company ?: ""

    open fun shouldBePhoneTypeClickable(): Boolean = true

    /**
     * Values are trimmed; an empty field is stored as "", not null.
     */
    fun setNames(firstName: String, lastName: String, company: String) {
        val contact = mContact ?: return
        contact.firstName = firstName.trim()
        contact.lastName = lastName.trim()
        contact.company = company.trim()
    }

    fun addPhoneNumber() {
        // A new empty row with subtype 2; if left blank it is dropped on save.
        mCurrentPhoneNumbers.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, ""))
        firePresenterEvent(Events.UPDATE_SCREEN)
    }

    fun removePhoneNumber(index: Int) {
        // An index out of range is ignored and no event is fired.
        if (index in mCurrentPhoneNumbers.indices) {
            mCurrentPhoneNumbers.removeAt(index)
            firePresenterEvent(Events.UPDATE_SCREEN)
        }
    }

    /**
     * Side effect: writes the edited numbers into the contact. A contact passes with any name
     * part, a company, or at least one non-blank number or softphone; otherwise UnknownError,
     * which shows tSaveContactEmpty.
     */
    protected open fun validateData(): EValidationResult {
        val contact = mContact ?: return EValidationResult.UnknownError
        setCurrentPhonesToContact()
        val hasName = !contact.firstName.isNullOrBlank() || !contact.lastName.isNullOrBlank() ||
                !contact.company.isNullOrBlank()
        return if (hasName || contact.phones.isNotEmpty() || contact.softphones.isNotEmpty())
            EValidationResult.OK else EValidationResult.UnknownError
    }

    @StringRes
    protected open fun getValidationErrorMessage(validation: EValidationResult): Int {
        // This class's validateData returns only OK or UnknownError; the other branches are
        // reached only by overriding it.
        return when (validation) {
            EValidationResult.NoNickname -> R.string.tSaveContactErrorNoNickname
            EValidationResult.ExistingNickName -> R.string.tSaveContactFailed
            EValidationResult.UnknownError -> R.string.tSaveContactEmpty
            else -> R.string.tEmptyString
        }
    }

    /**
     * Saves the contact: a new one is created, a loaded one updated. overrideBuddy is for the
     * presenters of other contact kinds; a phone contact has no buddy entry to replace.
     */
    open fun handleSaveContact(overrideBuddy: Boolean) {
        val contact = mContact ?: return
        val validation = validateData()
        if (validation !== EValidationResult.OK) {
            firePresenterEvent(Events.SHOW_ERROR, getString(getValidationErrorMessage(validation)))
            return
        }
        // Example: first "Ann" and last null give "Ann"; first "Ann" and last "Lee" give "Ann
        // Lee"; with both blank and company "Acme" it is "Acme"; with all blank it is "".
        contact.displayName = listOfNotNull(contact.firstName, contact.lastName)
                .filter { it.isNotBlank() }.joinToString(" ").ifEmpty { contact.company ?: "" }
        // Any photo held is written, whether loaded from the contact or newly picked.
        mPhoto?.let { contact.photo = it }
        // A contact that was never loaded, or has an empty id, is created; actionAdd empties the
        // id, so an add always creates.
        val save: Single<String> = if (mOriginalContact == null || contact.id.isEmpty())
            BriaGraph.contactsApi.createContact(contact) else BriaGraph.contactsApi.updateContact(contact)
        mDisposables.add(save
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ id ->
                    contact.id = id
                    mOriginalContact = Contact(contact)
                    firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSaveContactSuccessfull))
                    // The bundle lets the screen open the saved contact.
                    firePresenterEvent(Events.CONTACT_SAVED, getContactsData())
                }, { error ->
                    Log.e(TAG, "Saving $contact failed", error)
                    // Every failure shows the same message, whatever the error was.
                    firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tSaveContactErrorNoSoftphone))
                }))
    }

    /** The bundle that shows the saved contact. */
    open fun getContactsData(): Bundle? {
        val contact = mContact ?: return null
        return Bundle().apply {
            // Always the CONTACTS type, with the id the save returned.
            putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS)
            putString("CONTACT_ID", contact.id)
        }
    }

    override fun onContactImageSelected(avatar: Bitmap?) {
        // A null avatar is ignored and the current photo is kept.
        if (avatar == null) return
        mPhoto = avatar
        firePresenterEvent(Events.UPDATE_PHOTO)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        // Codes 210 to 212 go to the avatar helper; the base class has already seen every code.
        if (requestCode in REQUEST_PICK_PHOTO..REQUEST_CROP_PHOTO) {
            mAvatarHelper.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    companion object {
        private const val TAG = "ContactEditPresenter"

        /** The request codes ContactEditAvatarHelper answers: pick, capture, crop. */
        const val REQUEST_PICK_PHOTO = 210
        private const val REQUEST_CROP_PHOTO = 212

        /**
         * Bundle keys and action values shared with the code that opens this form; setBundle
         * compares the action by equality with ACTION_ADD and ACTION_EDIT.
         */
        val KEY_SCREEN_ACTION = "KEY_SCREEN_ACTION"
        val ACTION_ADD = "ACTION_ADD"
        val ACTION_EDIT = "ACTION_EDIT"
        val KEY_ACCOUNT_NICKNAME = "KEY_ACCOUNT_NICKNAME"
        val KEY_CONTACT_PHONE_NUMBER = "KEY_CONTACT_PHONE_NUMBER"
        val KEY_DISPLAY_NAME = "KEY_DISPLAY_NAME"
        val KEY_PHONE_TYPE = "KEY_PHONE_TYPE"
    }
}
