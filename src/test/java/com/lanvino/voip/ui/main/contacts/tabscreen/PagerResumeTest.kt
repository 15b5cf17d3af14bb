/*
 * Starts the activity through its controller so that it can be paused and resumed. The Contacts
 * tab, still without permission, shows its Allow button. Both contacts permissions are granted
 * while the activity is paused, and after resume the Allow button must no longer be shown.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.view.View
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

/** The Contacts tab, a page of the contacts pager, resumes with the activity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class PagerResumeTest {
    @Test
    fun theContactsTabLeavesTheAllowStateWhenTheActivityResumes() {
        PhoneContacts.install()
        Host.passFirstRun(EBillingItem.SubscriptionLicenseAnnual)
        Host.runService()
        // The second value of launch is the activity controller, which is kept for pause and
        // resume.
        val controller = Host.launch().second
        val main = controller.get() as AbstractActivity
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
        val allow = { main.findViewById<View>(R.id.missing_permission_error_state_request_button) }
        Host.await("the Allow state") { allow()?.isShown == true }
        // The activity pauses (a call, a dialog), the contacts permission is granted meanwhile, and it resumes.
        controller.pause()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        controller.resume()
        // Only resume can tell the tab about the grant, as nothing else happens after it.
        Host.await("the tab out of the Allow state") { allow()?.isShown == false }
    }
}
