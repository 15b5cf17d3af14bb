/*
 * Adds a phone contact with a SIP extension before any permission is granted, and requires that it
 * has no SIP buddy yet. Both contacts permissions are then granted and the result is delivered to
 * the activity, after which the buddy must appear under the contact's name. The test waits for a
 * content observer on the Contacts URI, adds a second contact with an extension and announces the
 * change. The second buddy must then appear too.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.view.View
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.contacts.local.PhoneContacts
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * READ_CONTACTS granted at run time, the SIP buddies reload from the phone's
 * contacts, and from then on follow the address book's changes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class PermissionResultTest {
    @Test
    fun theSipBuddiesReloadOnceTheContactsPermissionIsGranted() {
        PhoneContacts.install()
        // Contact id "8" is given a SIP extension so that it can become a buddy.
        PhoneContacts.add("8", "Sam", "Sipp")
        BriaGraph.contactsDB.insertExtension("8", "sid", "example.com", "")
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        fun buddy(contactId: String) = BriaGraph.sipBuddies.getSipBuddyByContactId(contactId).asNullable()
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
        Host.await("the Allow state") { main.findViewById<View>(R.id.missing_permission_error_state_request_button)?.isShown == true }
        // Without READ_CONTACTS, no buddy is loaded for it.
        assertNull(buddy("8"))
        val permissions = arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
        shadowOf(app).grantPermissions(*permissions)
        main.onRequestPermissionsResult(140, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        Host.await("Sam's SIP buddy") { buddy("8")?.displayName == "Sam Sipp" }
        // A contact added in the address book later is announced as Android does.
        val contacts = ContactsContract.Contacts.CONTENT_URI
        // The new contact is added only after an observer is registered, so the change notice
        // below cannot go unseen.
        Host.await("the address book followed") { shadowOf(app.contentResolver).getContentObservers(contacts).isNotEmpty() }
        PhoneContacts.add("9", "Ada", "Lovelace")
        BriaGraph.contactsDB.insertExtension("9", "ada", "example.com", "")
        app.contentResolver.notifyChange(contacts, null)
        Host.await("Ada's SIP buddy") { buddy("9")?.displayName == "Ada Lovelace" }
    }
}
