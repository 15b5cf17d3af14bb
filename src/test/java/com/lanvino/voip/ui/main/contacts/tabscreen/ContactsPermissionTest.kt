/*
 * Starts with no contacts permission and requires the tab to explain each request before asking.
 * The contact root first shows its Allow state. The request rationale is switched on for both
 * contacts permissions, and Allow is clicked. For write and then read, the test waits for the
 * explanation dialog, confirms it, waits for the matching request, grants that permission and
 * passes the result to the activity itself. The tab must then leave Allow and show its empty
 * contacts text.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.contacts.local.PhoneContacts
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The contacts permissions granted through the explanation dialog, the Contacts tab reloads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class ContactsPermissionTest {
    @Test
    fun grantingTheContactsPermissionsLoadsTheContactsTab() {
        PhoneContacts.install()
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
        // The button is looked up again on every call, so each check sees the current view.
        val allow = { main.findViewById<View>(R.id.missing_permission_error_state_request_button) }
        Host.await("the Allow state") { allow()?.isShown == true }
        // The user was asked before and said no, so each request is explained first.
        val packages = shadowOf(app.packageManager)
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS, true)
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        allow()!!.performClick()
        // Write is expected to be asked before read, and each request gets its own explanation
        // dialog.
        for (permission in listOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)) {
            Host.await("the explanation of $permission") { ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The request recorded by the activity's shadow must name this permission before it is
            // answered.
            Host.await("the request for $permission") { shadowOf(main).lastRequestedPermission?.requestedPermissions?.contains(permission) == true }
            val asked = shadowOf(main).lastRequestedPermission
            shadowOf(app).grantPermissions(permission)
            // The result is delivered by hand with the recorded request code and permissions,
            // marked granted.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The tab reloads from the address book: it leaves its "Allow" state for the list's own state.
        Host.await("the contacts tab reloaded") { allow()?.isShown == false && app.getString(R.string.tContactsEmpty) in Host.visibleTexts(main) }
    }
}
