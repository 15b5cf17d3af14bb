/*
 * Creates an XMPP account for ann, waits for it to connect and for its chat room service, and adds
 * Bob and Dan to its roster. It then opens the buddy picker from the conversation list's new-chat
 * button and reads the buddy names straight from the picker list's data provider. It picks Bob,
 * filters the list by typing into the chips field until only Dan is listed, picks Dan, and
 * confirms through the picker's done menu item. The check is on the stored group chats: one of
 * them must hold both remote addresses, so a pick that is lost when the filter changes fails it.
 */
package com.lanvino.voip.ui.main.im

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.seraphim.chips.ChipsView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** A new chat with buddies picked under two searches starts a group chat with them all. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class GroupChatPickerTest {
    @Test
    fun buddiesPickedUnderTwoSearchesAllJoinTheGroupChat() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.IMPSFeature) as AbstractActivity
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        // Both conditions are required: ann must be able to run XMPP operations and the room
        // service must be available for ann's address before a group chat can be made.
        Host.await("Ann's room service") { ann.canPerformXmppOperations() && BriaGraph.getChatRoomApi().isServiceAvailable("ann@example.com") }
        BriaGraph.xmppBuddies.addXmppBuddy(ann, "bob", "Bob")
        BriaGraph.xmppBuddies.addXmppBuddy(ann, "dan", "Dan")
        // The wait needs exactly two buddies, so it holds only after both roster adds have landed.
        Host.await("Bob and Dan on Ann's roster") { BriaGraph.xmppBuddies.allBuddies.size == 2 }

        val screens = main.newScreenManager
        screens.coordinator!!.flow().goTo(EScreenList.CONVERSATION_LIST)
        Host.await("the new chat button") { main.findViewById<View>(R.id.conversation_list_new_fab)?.isShown == true }
        main.findViewById<View>(R.id.conversation_list_new_fab).performClick()
        Host.await("the buddy picker") { screens.getScreen(EScreenList.BUDDY_PICKER)?.isVisible == true }
        val picker = screens.getScreen(EScreenList.BUDDY_PICKER)!!
        val list = picker.layout.findViewById<RecyclerView>(R.id.picker_screen_recycler_view)
        @Suppress("UNCHECKED_CAST")
        val listed = (list.adapter as AbstractRecyclerAdapter<Buddy, *>).dataProvider!!
        // Names are read through the provider at each call, so they follow the current filter and
        // order.
        fun names() = (0 until listed.itemsCount).map { listed.getItemAt(it).displayName }
        // A tap on a row reaches the picker as its list's item click.
        fun tap(name: String) = (picker as OnRecyclerItemClickListener).onItemClick(list, names().indexOf(name))
        Host.await("Bob listed") { "Bob" in names() }
        tap("Bob")
        // Bob is already picked when "da" is typed into the chips field's edit text, so the filter
        // runs while a chip is present.
        picker.layout.findViewById<ChipsView>(R.id.picker_screen_chips_view).editText.setText("da")
        // Comparing the whole list to ["Dan"] shows that Bob has been filtered out.
        Host.await("Dan alone listed") { names() == listOf("Dan") }
        tap("Dan")
        // The done action is handed to onMenuItemClick directly as a RoboMenuItem with the done
        // id, without going through a toolbar.
        picker.onMenuItemClick(RoboMenuItem(R.id.mi_picker_done))

        Host.await("a group chat with Bob and Dan") {
            BriaGraph.imData.chatRepo.getAllGroupChats().any {
                it.members.containsRemoteAddress("bob@example.com") && it.members.containsRemoteAddress("dan@example.com")
            }
        }
    }
}
