/*
 * Starts the main activity, moves the screen flow to the contact root, and waits until the visible
 * texts include both the Contacts and the Favorites tab labels.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The contacts root shows its tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class ContactRootScreenTest {
    @Test
    fun theContactRootShowsItsTabs() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity

        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
        val contacts = app.getString(R.string.tSwitchToContacts)
        val favorites = app.getString(R.string.tFavorites)
        // containsAll ignores order and any other visible text, so only these two labels are
        // required.
        Host.await("the contact tabs") { Host.visibleTexts(main).containsAll(listOf(contacts, favorites)) }
    }
}
