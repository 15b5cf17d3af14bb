/*
 * Opens two screens of the main activity through its screen coordinator and runs their toolbar
 * menu items by id, as a tap would. A call log entry is written first so that Delete all has
 * something to remove. An XMPP account is made and connected before the add-buddy screen is
 * opened, so that Save has an account to add to. Each check waits, since the menus and the results
 * appear only after the calls that cause them return.
 */
package com.lanvino.voip.ui.main

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A screen's @Menu shows in the toolbar of its layout and its items run: the call
 * history's Delete all empties it, Save on the add-buddy screen adds the buddy.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class ScreenMenuTest {
    @Test
    fun theCallHistoryAndAddBuddyMenusRunTheirItems() {
        // The IM feature is bought along with the subscription; the cast gives access to
        // newScreenManager for navigating.
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.IMPSFeature) as AbstractActivity
        val calls = BriaGraph.callLogApi
        // blockingGet waits until the entry is written before the screen is opened.
        calls.put(CallLogEntity(number = "2002")).blockingGet()
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CALL_LOG_LIST)
        // The menu item is looked for repeatedly, since the toolbar gets it only after the
        // navigation has run.
        Host.await("the call history's menu") { toolbar(main)?.menu?.findItem(R.id.call_log_list_delete_all) != null }
        // performIdentifierAction runs the item's action as if it had been chosen from the menu.
        toolbar(main)!!.menu.performIdentifierAction(R.id.call_log_list_delete_all, 0)
        Host.await("the call history emptied") { calls.getCount().blockingGet() == 0 }

        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        // Saving a buddy waits on the XMPP account being able to act, not merely on it having been
        // created.
        Host.await("Ann connected") { ann.canPerformXmppOperations() }
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.XMPP_BUDDY_ADD)
        Host.await("the add-buddy menu") { toolbar(main)?.menu?.findItem(R.id.mi_edit_save) != null }
        main.findViewById<EditText>(R.id.add_xmpp_buddy_username_field).setText("dan@example.com")
        main.findViewById<EditText>(R.id.add_xmpp_buddy_displayname_field).setText("Dan")
        toolbar(main)!!.menu.performIdentifierAction(R.id.mi_edit_save, 0)
        // The buddy is looked up by the display name typed in, which shows that both fields
        // reached the saved buddy.
        Host.await("Dan among Ann's buddies") { BriaGraph.xmppBuddies.getXmppBuddyByDisplayName("Dan") != null }
    }

    /** The toolbar that the activity shows. */
    private fun toolbar(activity: Activity): Toolbar? {
        // Depth first, this returns the first Toolbar with the toolbar id that is shown; a hidden
        // group's children are not shown either, so they never match.
        fun find(view: View): Toolbar? = view.takeIf { it.isShown && it.id == R.id.screen_toolbar_left } as? Toolbar
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)
    }
}
