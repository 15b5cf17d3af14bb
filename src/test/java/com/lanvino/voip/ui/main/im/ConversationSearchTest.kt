/*
 * Builds a conversation from a real send. An XMPP account for ann is created, dan is brought up as
 * a second device, and ann's message to dan goes out through the chat API. The conversation list
 * must then show both dan and the message. The test then opens the list's search view and types
 * into its text box twice. A name that matches nothing must show the no-results text and hide dan.
 * An upper-case prefix of dan's name must bring the conversation back with the no-results text
 * gone.
 */
package com.lanvino.voip.ui.main.im

import android.widget.EditText
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** On the People tab, the search finds a conversation with a person by the name it is listed under. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class ConversationSearchTest {
    @Test
    fun aConversationIsFoundByItsListedName() {
        // Both billing items are passed, so messaging runs with the subscription and the IMPS
        // feature bought.
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.IMPSFeature) as AbstractActivity
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        Host.otherDevice(app, "dan").enable()
        Host.await("Ann connected") { ann.canPerformXmppOperations() }
        // The key is built from the account type, ann's address and dan's address. The same key
        // serves as the participant and as the conversation key of the send.
        val toDan = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "ann@example.com", "dan@example.com")
        BriaGraph.chatApi.sendMessage(ParticipantsSet(listOf(Participant(toDan))), "lunch at noon?", ChatType.XMPP, toDan)
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CONVERSATION_LIST)
        Host.await("the conversation listed as dan") { Host.visibleTexts(main).containsAll(listOf("dan", "lunch at noon?")) }

        val search = main.findViewById<CustomSearchView>(R.id.conversation_list_search_view)
        search.open(true)
        val box = search.findViewById<EditText>(R.id.search_elevated_box)
        val noResults = app.getString(R.string.tNoResults)
        // A search that matches nothing comes first, so the next step also shows that the list
        // recovers from an empty result.
        box.setText("eve")
        Host.await("no conversation with eve") { Host.visibleTexts(main).let { noResults in it && "dan" !in it } }
        // "DA" is in upper case while the listed name is "dan", so this step only passes if the
        // match ignores case and accepts a prefix.
        box.setText("DA")
        Host.await("dan's conversation found") { Host.visibleTexts(main).let { "lunch at noon?" in it && noResults !in it } }
    }
}
