/*
 * Seeds one missed call in the call log database, opens the call history and starts the
 * add-contact flow for that row. The contact form must open titled Add contact, with the caller's
 * name and number filled in. The test then splits the name, adds a second number, and supplies a
 * photo by answering the picker's activity result with a PNG written to the cache, then saves. The
 * save is checked through the app's contact search by both numbers, and by counting photo rows in
 * the contacts provider. The form is reopened in edit mode with the saved contact's id, and a
 * changed last name must show up when the contact is found again.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.contacts.local.PhoneContacts
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogListPresenter
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/**
 * A caller in the call history is saved as a phone contact. The form opens with
 * the caller's name and number, takes a second number and a picked photo and is saved; opened
 * again to edit the contact, it saves the change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class ContactEditTest {
    @Test
    fun aCallerIsSavedAsAPhoneContactWithAPhotoAndEditedAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        PhoneContacts.install()
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        // blockingGet waits until the row is written, so the history already holds it when the
        // screen opens.
        BriaGraph.callLogApi.put(CallLogEntity(number = "5551234", remoteName = "Ray Caller", callType = CallType.MISSED,
                date = System.currentTimeMillis(), provisioningUser = BriaGraph.settings.owner)).blockingGet()
        val screens = main.newScreenManager
        screens.coordinator!!.flow().goTo(EScreenList.CALL_LOG_LIST)
        Host.await("the call in the history") { Host.visibleTexts(main).contains("Ray Caller") }
        (screens.getScreen(EScreenList.CALL_LOG_LIST)!!.presenter as CallLogListPresenter).onMenuAddContact(0)

        val first = main.findViewById<EditText>(R.id.contact_edit_first_name)
        // first may be null before the form exists, so the check tolerates null.
        Host.await("the caller in the form") { first?.isShown == true && first.text.toString() == "Ray Caller" }
        fun form() = screens.getScreen(EScreenList.CONTACT_EDIT) as ContactEditScreen<*>
        assertEquals(app.getString(R.string.tAddContact), form().title)
        // Each phone row is a ViewGroup whose second child is the number field. Row 0 holds the
        // prefilled number, and row 1 appears after the add button is clicked.
        fun number(row: Int) = (main.findViewById<ViewGroup>(R.id.contact_edit_phones).getChildAt(row) as ViewGroup).getChildAt(1) as EditText
        assertEquals("5551234", number(0).text.toString())
        // The first-name field held the whole caller name. Splitting it as Ray plus Caller must
        // still give the display name Ray Caller.
        first.setText("Ray")
        main.findViewById<EditText>(R.id.contact_edit_last_name).setText("Caller")
        main.findViewById<View>(R.id.contact_edit_phone_add).performClick()
        number(1).setText("5559876")
        // The photo comes back from the picker that the photo opens.
        main.findViewById<View>(R.id.contact_edit_photo).performClick()
        // A 40 by 40 bitmap compressed as PNG gives the picker result a real image file to read.
        val photo = File(app.cacheDir, "ray.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Answers the activity that the photo click started for a result, with RESULT_OK and the
        // file's URI as data.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(photo)))
        Host.await("the photo picked") { form().presenter.photo != null }
        // The toolbar's Save.
        val added = form().presenter.contact
        // The contact object taken before this save is kept as added, so the later wait can tell
        // the reloaded contact apart from it.
        form().onMenuItemClick(RoboMenuItem(R.id.mi_edit_save))
        // Searching by the second number checks that the extra row was stored with the contact.
        fun saved() = BriaGraph.startContactsSearch().byNumber("5559876").synchronous()
        Host.await("the contact saved") { saved()?.displayName == "Ray Caller" }
        assertEquals("Ray Caller", BriaGraph.startContactsSearch().byNumber("5551234").synchronous()?.displayName)
        // Exactly one photo data row must exist in the whole provider.
        app.contentResolver.query(ContactsContract.Data.CONTENT_URI, null, "mimetype = ?",
                arrayOf(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE), null)!!.use { assertEquals(1, it.count) }
        // The form must close after the save before it is reopened for editing.
        Host.await("the form left after the save") { screens.getScreen(EScreenList.CONTACT_EDIT)?.isVisible != true }

        // Edit mode needs both the action key and the contact id.
        screens.coordinator!!.flow(Bundle().apply {
            putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
            putString("CONTACT_ID", saved()!!.id)
        }).goTo(EScreenList.CONTACT_EDIT)
        val last = main.findViewById<EditText>(R.id.contact_edit_last_name)
        // The form may still hold the earlier presenter. Waiting for a contact other than added,
        // and for the stored last name, makes sure the edit form has read the saved contact.
        Host.await("the contact loaded") {
            (screens.getScreen(EScreenList.CONTACT_EDIT) as ContactEditScreen<*>?)?.presenter?.contact.let { it != null && it !== added } &&
                    last?.text.toString() == "Caller"
        }
        last.setText("Callerson")
        form().onMenuItemClick(RoboMenuItem(R.id.mi_edit_save))
        // The search by the second number must now return the changed display name.
        Host.await("the change saved") { saved()?.displayName == "Ray Callerson" }
    }
}
