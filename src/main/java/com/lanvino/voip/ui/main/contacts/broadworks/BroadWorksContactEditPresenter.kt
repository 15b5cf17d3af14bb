/*
 * Opens the contact edit screen in add mode, prefilled from a BroadWorks contact so it can be
 * saved as a new contact. Other contact types go through the base presenter. actionAdd looks the
 * contact up by CONTACT_ID, then loads its photo and copies its phone numbers.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.os.Bundle

import com.lanvino.common.controller.contacts.bw.BWContactDataConversion
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

class BroadWorksContactEditPresenter : ContactEditPresenter() {

    private var mContactFilterType: EContactsFilterType? = null

    override fun validateBundle(bundle: Bundle?): Boolean {
        // A bundle the base rejects is still accepted when its type is BROADWORKS. In that case
        // the bundle must be non-null, or the !! throws.
        return super.validateBundle(bundle) || bundle!!.getSerializable("CONTACT_TYPE") ===  EContactsFilterType.BROADWORKS
    }

    override fun actionAdd(bundle: Bundle) {
        mContactFilterType = bundle.getSerializable("CONTACT_TYPE") as  EContactsFilterType
        val contactId =  bundle.getString("CONTACT_ID")

        if (mContactFilterType ===  EContactsFilterType.BROADWORKS) {

            val title = getString(R.string.tAddContact)
            setTitle(title)

            val cont = BriaGraph.broadWorksModule.getBWContactByID(contactId)
            mContact = BWContactDataConversion.getContact(cont!!)
            // When the conversion gives no contact, the screen is dismissed instead of showing an
            // empty form.
            if (mContact == null) {
                CrashInDebug.with(TAG,"How did you get a invalid contact?")
                firePresenterEvent(ContactEditPresenter.Events.CONTACT_DISMISSED_UP)
                return
            }
            updateContactPhoto()
            clonePhonesFromContact()
        } else {
            super.actionAdd(bundle)
        }
    }

    companion object {

        private val TAG = "BroadWorksContactEditPresenter"
    }
}
