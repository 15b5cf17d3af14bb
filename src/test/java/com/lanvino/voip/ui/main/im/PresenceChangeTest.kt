package com.lanvino.voip.ui.main.im

import android.Manifest
import android.view.View
import android.widget.TextView
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.contacts.local.PhoneContacts
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The own presence screen lists the statuses and a tap on one makes it the own presence,
 * which reaches the buddies that follow the user's XMPP and SIP accounts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class PresenceChangeTest {
    @Test
    fun tappingAStatusMakesItTheOwnPresenceAndBuddiesSeeIt() {
        // Sam's phone contact has the user's own SIP address as extension: his SIP buddy follows it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        PhoneContacts.install()
        PhoneContacts.add("8", "Sam", "Sipp")
        BriaGraph.contactsDB.insertExtension("8", "sid", "example.com", "")
        // Test code plays the store: the subscription and the presence feature are paid.
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.IMPSFeature) as AbstractActivity
        val accounts = listOf(EAccountType.Xmpp to "ann", EAccountType.Xmpp to "dan", EAccountType.Sip to "sid")
                .map { (type, user) -> AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, type, user, "secret") }
        Host.await("the accounts registered") { accounts.all { it.isActive } && accounts[0].canPerformXmppOperations() }
        // Ann follows Dan, whose account is on this device too.
        BriaGraph.xmppBuddies.addXmppBuddy(accounts[0], "dan", "Dan")
        fun seen() = BriaGraph.buddies.allBuddies.map { "${it.displayName} ${it.presence.status}" }.sorted()
        Host.await("Dan and Sam available") { seen() == listOf("Dan Available", "Sam Sipp Available") }
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.PRESENCE_CHANGE)
        val away = app.getString(R.string.pr_status_away)
        Host.await("the status list") {
            Host.visibleTexts(main).containsAll(listOf(away, app.getString(R.string.pr_status_busy)))
        }
        val found = ArrayList<View>()
        main.window.decorView.findViewsWithText(found, away, View.FIND_VIEWS_WITH_TEXT)
        (found.first { it is TextView && it.isShown }.parent as View).performClick()
        Host.await("the own presence to become Away") { BriaGraph.ownPresenceManager.presence.status == EPresenceStatus.Away }
        assertEquals(EPresenceStatus.Away, BriaGraph.ownPresenceManager.presence.status)
        Host.await("Dan and Sam away") { seen() == listOf("Dan Away", "Sam Sipp Away") }
    }
}
