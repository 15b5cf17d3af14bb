/*
 * Shows a BroadWorks directory contact on the shared contact display screen and leaves every other
 * contact type to the base presenter. For BroadWorks, prepareContact stores the CONTACT_ID and
 * loads the contact on an io thread, then hands it to handleContactChanged on the main thread.
 * Once isValidScreen is set, the contact counts as remote and the delete, edit and favourite
 * options are hidden, while addToNative passes the same id on to the edit screen.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.os.Bundle

import com.lanvino.common.controller.contacts.bw.BWContactDataConversion
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BroadWorksContactDisplayPresenter : ContactDisplayPresenter() {

    /**
     * Set only by prepareContact. The contact getter and addToNative both read it, so they see an
     * empty id until a BroadWorks bundle has been prepared.
     */
    private var contactId = ""

    /**
     * Validate if is time to control this screen
     */
    var isValidScreen: Boolean = false

    /* Local getter for the BroadWorks contact with the current contactId. */
    private val contact: Contact
        get() {
            // The contact is looked up and converted again on every read, not cached. If the
            // module returns null, the !! throws, and inside prepareContact's Maybe that exception
            // goes to the error consumer.
            val cont = BriaGraph.broadWorksModule.getBWContactByID(contactId)
            return BWContactDataConversion.getContact(cont!!)
        }

    override val isRemoteContact: Boolean
        get() = isValidScreen || super.isRemoteContact

    /**
     * Uses the add action and the same two keys that BroadWorksContactEditPresenter.actionAdd
     * reads, so the edit screen opens prefilled from this contact.
     */
    fun addToNative() {
        val data = Bundle(3)
        data.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BROADWORKS)
        data.putString("CONTACT_ID", contactId)
        firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, data)
    }

    override fun validBundle(bundle: Bundle): Boolean {
        // Enum constants are single instances, so === is enough to recognise the BROADWORKS type.
        isValidScreen = super.validBundle(bundle) || (bundle.getSerializable("CONTACT_TYPE") === GlobalConstants.EContactsFilterType.BROADWORKS)

        return isValidScreen
    }

    override fun prepareContact(bundle: Bundle) {
        // Clears the previous contact and its phone holders so nothing from an earlier bundle
        // stays visible while the new one loads.
        super@BroadWorksContactDisplayPresenter.mContact = null
        mPhoneNumberHolders.clear()
        super@BroadWorksContactDisplayPresenter.mContactFilterType = bundle.getSerializable("CONTACT_TYPE") as GlobalConstants.EContactsFilterType
        contactId = bundle.getString("CONTACT_ID")!!

        when (super@BroadWorksContactDisplayPresenter.mContactFilterType) {
            GlobalConstants.EContactsFilterType.BROADWORKS -> {
                // Drops any earlier load so that a slower, stale result can't overwrite this
                // contact.
                dispose(super@BroadWorksContactDisplayPresenter.mContactDisposable)
                // load the contact off the main thread; a missing contact is reported as null
                super@BroadWorksContactDisplayPresenter.mContactDisposable = Maybe.fromCallable { contact }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer{ contact -> handleContactChanged(contact) },
                                   Consumer { super@BroadWorksContactDisplayPresenter.
                                       handleContactChanged(null as? com.lanvino.common.controller.contacts.local.Contact) })
                // Set at once, before the load finishes, so the menu checks below already treat
                // this as a BroadWorks contact.
                isValidScreen = true
            }
            else -> {
                isValidScreen = false
                super@BroadWorksContactDisplayPresenter.prepareContact(bundle)
            }
        }
    }

    /**
     * BroadWorks contacts can't be deleted, edited or favourited here, while other contacts keep
     * the base behaviour. The two methods below follow the same rule.
     */
    override fun shouldDisplayDeleteContactMenu(): Boolean {
        return !isValidScreen && super.shouldDisplayDeleteContactMenu()
    }

    override fun shouldDisplayEditContactMenu(): Boolean {
        return !isValidScreen && super.shouldDisplayEditContactMenu()
    }

    override fun canDisplayFavoriteToggle(): Boolean {
        return !isValidScreen && super.canDisplayFavoriteToggle()
    }

    enum class Events : IPresenterEventTypeEnum {
        SHOW_CONTACT_EDIT_SCREEN
    }

    companion object {

        private val TAG = BroadWorksContactDisplayPresenter::class.java.simpleName
    }
}
