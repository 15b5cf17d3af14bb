/*
 * Loads, edits and saves friend and directory contacts from the Genband contact module, and
 * otherwise leaves work to the generic contact edit presenter. prepareContact and actionAdd call
 * validKeyForScreen first, which sets isValidScreen, and most overrides branch on that flag. For
 * these contacts the nickname is edited through the company field, and phones are mapped onto a
 * fixed list of six subtype slots. validateData turns the contact into a GenbandFriendDataObject,
 * which handleSaveContact sends to the module. A save is reported done when the friend list
 * updates or after three seconds, whichever comes first.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.contacts.EValidationResult
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.concurrent.TimeUnit

class GenbandContactEditPresenter : ContactEditPresenter() {

    /**
     * HANDLE_SAVE_START fires before the wait begins, and HANDLE_SAVE_END fires once the merged
     * timer and friend-list observable emits.
     */
    enum class Events : IPresenterEventTypeEnum {
        HANDLE_SAVE_START,
        HANDLE_SAVE_END
    }

    /**
     * True only after validKeyForScreen found CONTACT_TYPE FRIENDS or DIRECTORY and no FRIEND_SIP
     * key; it picks the Genband branch in most overrides.
     */
    var isValidScreen: Boolean = false
        private set
    private var isPresenceCheckBoxChecked: Boolean = false
    var mFriendIsSip = false

    private var mContactType: GlobalConstants.EContactsFilterType? = null
    private var mDirectoryListIndex: Int = 0
    private var mFriendKey: String? = null
    private var mFriendType: Serializable? = null
    private var mGenbandFriendDataObject: GenbandFriendDataObject? = null
    private var mSaveFriendDisposable: Disposable? = null

    private val mGenbandTemplate = ArrayList<PhoneNumber>()

    /**
     * For Genband contacts the company field holds the friend's nickname; a missing contact or a
     * blank nickname gives an empty string.
     */
    override fun getCompany(): String {
        return if (isValidScreen) {
            if (mContact != null) if (!TextUtils.isEmpty(mContact!!.nickname)) mContact!!.nickname!! else "" else ""
        } else super.getCompany()
    }

    override fun prepareContact(bundle: Bundle) {
        // Only the key's presence counts; its value is ignored.
        mFriendIsSip = bundle.containsKey("FRIEND_SIP")
        if (mFriendIsSip) {
            super.prepareContact(bundle)
        } else if (validKeyForScreen(bundle)) {
            mCurrentPhoneNumbers.clear()
            mContact = createContact(bundle)
            if (mContact == null) {
                // No matching friend or directory entry was found, so the screen is dismissed
                // instead of showing an empty contact.
                firePresenterEvent(ContactEditPresenter.Events.CONTACT_DISMISSED_UP)
                return
            }
            // A copy kept as the original; handleSaveContact checks whether it exists, and its
            // type, to choose between modifying and adding.
            mOriginalContact = Contact(mContact!!)
            // The nickname is copied into company so the company input edits it.
            mContact!!.company = getCompany()
            clonePhonesFromContact()
            updateContactPhoto()
            firePresenterEvent(ContactEditPresenter.Events.UPDATE_SCREEN)
            val str = getString(R.string.tContactEditTitle)
            setTitle(str)
            logContactData()
        } else {
            super.prepareContact(bundle)
        }
    }

    private fun createContact(bundle: Bundle): Contact? {
        // Reached only after validKeyForScreen confirmed that CONTACT_TYPE is FRIENDS or
        // DIRECTORY, so the non-null cast holds.
        mContactType = bundle.getSerializable("CONTACT_TYPE") as GlobalConstants.EContactsFilterType
        mDirectoryListIndex = bundle.getInt("DIRECTORY_LIST_INDEX")
        mFriendKey = bundle.getString("FRIEND_KEY")
        mFriendType = bundle.getSerializable("FRIEND_TYPE")
        when (mContactType) {
            // Friends are looked up by key, and only when FRIEND_TYPE is ePab and the key is not
            // empty.
            GlobalConstants.EContactsFilterType.FRIENDS -> if (mFriendType === GenbandFriendDataObject.ContactType.ePab && !TextUtils.isEmpty(mFriendKey)) {
                mGenbandFriendDataObject = BriaGraph.genbandContactModule!!.getFriendContactByFriendKey(mFriendKey!!)
                if (mGenbandFriendDataObject != null) {
                    return GenbandContactDataConversion.getFriendsContact(mGenbandFriendDataObject!!)
                }
            }
            GlobalConstants.EContactsFilterType.DIRECTORY -> if (mFriendType === GenbandFriendDataObject.ContactType.eGab && !TextUtils.isEmpty(mFriendKey)) {
                // Directory entries need a non-empty key, but the lookup uses the list index.
                mGenbandFriendDataObject = BriaGraph.genbandContactModule!!.getDirectoryContactByIndexPosition(mDirectoryListIndex)
                if (mGenbandFriendDataObject != null) {
                    return GenbandContactDataConversion.getDirectoryContact(mGenbandFriendDataObject!!)
                }
            }
            null -> Log.i(TAG, "createContact: is null")
            else -> {}
        }
        // Any type mismatch or failed lookup ends here, and prepareContact treats the null as a
        // dismissal.
        return null
    }

    private fun validKeyForScreen(bundle: Bundle?): Boolean {
        // A FRIEND_SIP key rules out the Genband screen even for FRIENDS or DIRECTORY types.
        isValidScreen = (bundle != null &&
                (bundle.getSerializable("CONTACT_TYPE") === GlobalConstants.EContactsFilterType.FRIENDS
                        || bundle.getSerializable("CONTACT_TYPE") === GlobalConstants.EContactsFilterType.DIRECTORY) &&
                !bundle.containsKey("FRIEND_SIP"))
        return isValidScreen
    }

    override fun shouldBePhoneTypeClickable(): Boolean {
        return isValidScreen || super.shouldBePhoneTypeClickable()
    }

    /**
     * To be used only with GENBAND friends
     */
    override fun clonePhonesFromContact() {
        super.clonePhonesFromContact()
        // Example: a phone with subType 5 and number 123 fills slot 5; a phone whose subType has
        // no slot is dropped; if two phones share a subtype, the later one wins. The result is
        // always the six template entries, blank ones included.
        if (isValidScreen && !mFriendIsSip) {
            initTemplate()
            for (phone in mCurrentPhoneNumbers) {
                for (template in mGenbandTemplate) {
                    val subType: Int = phone.subType
                    val subType1: Int = template.subType
                    if (subType.equals(subType1)) {
                        template.number = phone.number
                    }
                }
            }
            mCurrentPhoneNumbers.clear()
            mCurrentPhoneNumbers.addAll(mGenbandTemplate)
        }
    }

    override fun actionAdd(bundle: Bundle) {
        if (validKeyForScreen(bundle)) {
            val str = getString(R.string.tAddContact)
            setTitle(str)
            // With mOriginalContact null, a later save takes the add path.
            mContact = Contact(Contact.Type.GENBAND_FRIEND, "")
            mOriginalContact = null
            updateContactPhoto()
            mCurrentPhoneNumbers.clear()
            mCurrentPhoneNumbers.addAll(mGenbandTemplate)
            clonePhonesFromContact()
        } else {
            super.actionAdd(bundle)
        }
    }

    override fun handleSaveContact(overrideBuddy: Boolean) {
        if (isValidScreen && mContact != null) {
            val validation = validateData()
            if (validation === EValidationResult.OK) {
                firePresenterEvent(Events.HANDLE_SAVE_START)
                // The timer caps the wait at three seconds if no friend-list update arrives.
                val timerObservable = Observable.timer(3, TimeUnit.SECONDS, Schedulers.computation())
                val friendListUpdatedObservable = BriaGraph.genbandContactModule!!.friendListUpdatedObservable
                // firstOrError takes whichever source emits first. The subscription is made before
                // the module call below, so a list update raised by that call can reach it.
                mSaveFriendDisposable = Observable.merge(timerObservable, friendListUpdatedObservable)
                        .firstOrError()
                        .subscribe(
                                {
                                    firePresenterEvent(Events.HANDLE_SAVE_END)
                                    firePresenterEvent(ContactEditPresenter.Events.SHOW_INFO, getString(R.string.tSaveContactSuccessfull))
                                    firePresenterEvent(ContactEditPresenter.Events.CONTACT_SAVED, getContactsData())
                                }
                        ) { throwable -> CrashInDebug.with(TAG, throwable) }
                // An existing friend is modified with the edited nickname. A new contact, or one
                // opened from the directory, is added as an address book entry instead.
                if (mOriginalContact != null && mOriginalContact!!.type !== Contact.Type.GENBAND_DIRECTORY) {
                    // mGenbandFriendDataObject here is the object validateData just rebuilt from
                    // mContact.
                    mGenbandFriendDataObject!!.nickName = mContact!!.company
                    mGenbandFriendDataObject!!.buddy = isPresenceCheckBoxChecked
                    BriaGraph.genbandContactModule!!.modifyAddrBookEntry(mContact!!.nickname, mGenbandFriendDataObject!!)
                } else {
                    mGenbandFriendDataObject!!.buddy = isPresenceCheckBoxChecked
                    mGenbandFriendDataObject!!.avatarUrl = mContact!!.photoUri
                    BriaGraph.genbandContactModule!!.addAddressBookEntry(mGenbandFriendDataObject!!)
                    // After an add, the type and key point to the new friend entry, so
                    // getContactsData reopens it as a FRIENDS contact.
                    mFriendType = GenbandFriendDataObject.ContactType.ePab
                    mFriendKey = mGenbandFriendDataObject!!.uniqueIdentifier
                }
            } else {
                // Validation failure leaves the contact unsaved and shows the mapped message.
                firePresenterEvent(ContactEditPresenter.Events.SHOW_ERROR, getString(getValidationErrorMessage(validation)))
            }
            return
        }
        super.handleSaveContact(overrideBuddy)
    }

    override fun getContactsData(): Bundle? {
        val bundle = Bundle()
        if (isValidScreen) {
            // A directory result sets FORCE_GO_UP, while a friend result carries the keys needed
            // to reopen it.
            if (mFriendType === GenbandFriendDataObject.ContactType.eGab)
                bundle.putBoolean(FORCE_GO_UP, true)
            if (mFriendType === GenbandFriendDataObject.ContactType.ePab) {
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS)
                bundle.putSerializable("FRIEND_TYPE", mFriendType)
                bundle.putString("FRIEND_KEY", mFriendKey)
            }
            return bundle
        } else if (mFriendIsSip) {
            // A SIP friend is returned as a BUDDIES contact with SIP subtype, and it keeps the
            // FRIEND_SIP marker so it reopens on the SIP path.
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            bundle.putString("CONTACT_SUB_TYPE", "SIP")
            bundle.putString("CONTACT_ID", mContact!!.id)
            bundle.putString("FRIEND_SIP", "SIP")
            return bundle
        }
        return super.getContactsData()
    }

    /**
     * Phone number slots supported for Genband friends
     */
    private fun initTemplate() {
        // Clearing first keeps repeated calls from adding duplicate slots; the subtype values are
        // passed as given.
        mGenbandTemplate.clear()
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, ""))
    }

    override fun validateData(): EValidationResult {
        if (!isValidScreen || mContact == null) {
            return super.validateData()
        } else {
            // Copies the edited phone list into mContact before checking it.
            setCurrentPhonesToContact()
            return when {
                // A blank nickname, which is held in company, fails before conversion.
                TextUtils.isEmpty(mContact!!.company) -> EValidationResult.NoNickname
                else -> {
                    mGenbandFriendDataObject = GenbandContactDataConversion.getDataObject(mContact!!)
                    // This replaces mGenbandFriendDataObject with the converted contact; an empty
                    // softphone is reported as UnknownError.
                    if (TextUtils.isEmpty(mGenbandFriendDataObject!!.softphone)) EValidationResult.UnknownError else EValidationResult.OK
                }
            }
        }
    }

    override fun getValidationErrorMessage(validation: EValidationResult): Int {
        return if (isValidScreen && !mFriendIsSip) {
            when (validation) {
                // UnknownError here means no softphone number, as set by validateData.
                EValidationResult.UnknownError -> R.string.tSaveContactErrorNoSoftphone
                EValidationResult.NoNickname -> R.string.tSaveContactErrorNoNickname
                EValidationResult.ExistingNickName -> R.string.tSaveContactFailed
                else -> R.string.tEmptyString
            }
        } else {
            super.getValidationErrorMessage(validation)
        }
    }

    internal fun havePresence(): Boolean {
        return mContact != null && mContact!!.presence != null
    }

    fun setIsPresenceChecked(isPresenceChecked: Boolean) {
        this.isPresenceCheckBoxChecked = isPresenceChecked
    }

    fun setFriendIsSip(friendIsSip: Boolean) {
        this.mFriendIsSip = friendIsSip
    }

    /**
     * Disposing the pending save stops its success events firing after the view unsubscribes.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        dispose(mSaveFriendDisposable)
    }

    companion object {
        private const val TAG = "GenbandContactEditPresenter"
        /**
         * Bundle key that getContactsData sets for directory contacts.
         */
        const val FORCE_GO_UP = "FORCE_GO_UP"
    }
}
