/*
 * Creates two XMPP accounts on the device and adds the second as a buddy of the first, with a
 * display name, through the add-buddy screen. It then opens the contacts root, switches to the
 * Buddies tab and waits until that name is shown. Phone contacts are installed with read
 * permission first. The buddy list may use a grouped adapter whose group starts collapsed; in that
 * case its header row is clicked to open it.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.contacts.local.PhoneContacts
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter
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
import org.robolectric.fakes.RoboMenuItem

/** An XMPP buddy added with a name is listed by that name in the Buddies tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class BuddyTabTest {
    @Test
    fun aBuddyAddedWithANameIsListedByThatName() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        PhoneContacts.install()
        // The IMPS feature is bought together with the subscription.
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.IMPSFeature) as AbstractActivity
        // Dan's account is on this device too, so he shows online.
        val (ann, dan) = listOf("ann", "dan").map { AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, it, "secret") }
        Host.await("Ann and Dan connected") { ann.canPerformXmppOperations() && dan.canPerformXmppOperations() }
        val screens = main.newScreenManager
        // The add screen reads the owning account from this bundle key, so the buddy is added to
        // Ann's roster.
        screens.coordinator!!.flow(Bundle().apply { putString(AddXmppBuddyPresenter.KEY_ACCOUNT_IDENTIFIER, ann.identifier) })
                .goTo(EScreenList.XMPP_BUDDY_ADD)
        main.findViewById<EditText>(R.id.add_xmpp_buddy_username_field).setText("dan")
        main.findViewById<EditText>(R.id.add_xmpp_buddy_displayname_field).setText("Dan Brown")
        // Save goes straight to the screen's menu handler with a fake item carrying the save id.
        screens.getScreen(EScreenList.XMPP_BUDDY_ADD)!!.onMenuItemClick(RoboMenuItem(R.id.mi_edit_save))
        Host.await("Dan on Ann's roster") { BriaGraph.buddies.allBuddies.any { it.displayName == "Dan Brown" } }

        screens.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
        // Looks for views whose text contains the given string, ignoring case. Only a view that is
        // currently shown counts, so hidden copies of the label are skipped.
        fun shown(text: String) = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
                .firstOrNull { it.isShown }
        Host.await("the Buddies tab") { shown(app.getString(R.string.tSwitchToBuddies)) != null }
        (shown(app.getString(R.string.tSwitchToBuddies))!!.parent as View).performClick()
        // The buddies' group starts collapsed: its header opens it.
        fun list() = screens.getScreen(EScreenList.BUDDY_TAB_SCREEN)?.layout?.findViewById<RecyclerView>(R.id.fast_scroller_recycler_view)
        // childCount counts laid-out rows, so this waits until the list has bound at least one
        // row.
        Host.await("the buddy list") { (list()?.childCount ?: 0) > 0 }
        // Clicks the first child only when the adapter is grouped and the name is not yet visible.
        // A flat list, or a group that is already open, is left alone.
        if (list()!!.adapter is BuddyGroupAdapter && shown("Dan Brown") == null) list()!!.getChildAt(0).performClick()
        Host.await("Dan listed by his name") { shown("Dan Brown") != null }
    }
}
