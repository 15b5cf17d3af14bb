/*
 * Starts an HTTP server on the loopback interface that keeps address book entries in memory, keyed
 * by nickname. It points the Genband settings at that server, then adds a friend through the
 * Friends tab's add button and the Genband edit form. The friend must reach both the app's Genband
 * module and the server. The friend is then opened again from the Friends tab through
 * FriendTabPresenter and renamed. The rename must replace the server's entry rather than add a
 * second one. The server is stopped in a finally block whatever the outcome.
 */
package com.lanvino.voip.ui.main.contacts

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.tabscreen.FriendTabPresenter
import com.lanvino.voip.ui.main.misc.EScreenList
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import java.net.InetSocketAddress

/**
 * A friend added from the Friends tab is stored in the Genband address book on its
 * server, and edited there from the tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class GenbandFriendsTest {
    @Test
    fun aFriendIsAddedToTheAddressBookServerAndEditedThere() {
        // The address book server, on this machine: entries by nickname.
        val book = LinkedHashMap<String, String>()
        // Takes the text of the first nickname element. The !! throws if a body has none.
        fun nickname(entry: String) = Regex("<nickname>(.*?)</nickname>").find(entry)!!.groupValues[1]
        // Port 0 lets the system choose a free port, which is read back when the server's address
        // is written into the settings. Backlog 0 means the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Everything after the XML declaration's closing "?>" is kept as the entry. If there is no
        // "?>", substringAfter returns the whole body.
        server.createContext("/addressbook/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).substringAfter("?>")
            // The handler runs on the server's own thread while the test reads book, so every
            // access locks on book.
            synchronized(book) {
                // POST stores the body under its nickname. PUT removes the key taken from the path
                // and then stores the body under its nickname. Any other method leaves the book
                // unchanged.
                when (exchange.requestMethod) {
                    "POST" -> book[nickname(body)] = body
                    "PUT" -> {
                        // For a path such as /addressbook/a/bo, split gives "", "addressbook",
                        // "a", "bo", so index 3 is "bo".
                        book.remove(exchange.requestURI.path.split('/')[3])
                        book[nickname(body)] = body
                    }
                }
            }
            // Every request is answered with all entries joined inside one entries element.
            val answer = synchronized(book) { book.values.joinToString("", "<entries>", "</entries>") }.toByteArray()
            // The length is given up front, and closing the body in the next line ends the
            // exchange.
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            BriaGraph.settings.set(ESetting.FeatureGenband, true)
            BriaGraph.settings.set(ESetting.GenbandAddressBookServer, "http://127.0.0.1:${server.address.port}")
            val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
            val sip = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "ann", "secret")
            Host.await("the SIP account registered") { sip.isActive }
            val screens = main.newScreenManager
            screens.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
            // Exact text equality is added because findViewsWithText also matches longer texts
            // that merely contain the label.
            fun shown(text: String) = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
                    .firstOrNull { it.isShown && (it as? TextView)?.text.toString() == text }
            Host.await("the Friends tab") { shown(app.getString(R.string.tFriends)) != null }
            (shown(app.getString(R.string.tFriends))!!.parent as View).performClick()
            Host.await("the Friends tab shown") { screens.getScreen(EScreenList.FRIEND_TAB_SCREEN)?.isVisible == true }
            main.findViewById<View>(R.id.friend_list_add_button).performClick()

            // The Genband form: the company field holds the nickname, the first number slot the softphone.
            val first = main.findViewById<EditText>(R.id.contact_edit_first_name)
            Host.await("the friend form") { screens.getScreen(EScreenList.GENBAND_CONTACT_EDIT)?.isVisible == true && first.isShown }
            first.setText("Bo")
            main.findViewById<EditText>(R.id.contact_edit_last_name).setText("Friend")
            main.findViewById<EditText>(R.id.contact_edit_company).setText("bo")
            ((main.findViewById<ViewGroup>(R.id.contact_edit_phones).getChildAt(0) as ViewGroup).getChildAt(1) as EditText).setText("bo@example.com")
            screens.getScreen(EScreenList.GENBAND_CONTACT_EDIT)!!.onMenuItemClick(RoboMenuItem(R.id.mi_edit_save))
            val module = BriaGraph.genbandContactModule!!
            // The module's copy of the friend shows that the save went through the server.
            Host.await("Bo in the address book") { module.getFriendContactByFriendKey("bo")?.softphone == "bo@example.com" }
            // getValue throws if the server holds no entry under "bo".
            assertEquals("Friend", synchronized(book) { Regex("<lastName>(.*?)</lastName>").find(book.getValue("bo"))!!.groupValues[1] })

            // Edited from the Friends tab, the entry is changed on the server.
            Host.await("the form left after the save") { screens.getScreen(EScreenList.GENBAND_CONTACT_EDIT)?.isVisible != true }
            // Returning to the contact root brings the Friends tab label back before it is clicked
            // again.
            screens.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
            Host.await("the Friends tab again") { shown(app.getString(R.string.tFriends)) != null }
            (shown(app.getString(R.string.tFriends))!!.parent as View).performClick()
            Host.await("the Friends tab shown again") { screens.getScreen(EScreenList.FRIEND_TAB_SCREEN)?.isVisible == true }
            val friends = screens.getScreen(EScreenList.FRIEND_TAB_SCREEN)!!.presenter as FriendTabPresenter
            // Exactly one friend, Bo, must be listed before position 0 is chosen.
            Host.await("Bo listed") { friends.dataProvider.itemsCount == 1 }
            friends.setActiveItemPosition(0)
            friends.viewEditScreen()
            // The last name field is looked up again for the form that viewEditScreen opens.
            val last = main.findViewById<EditText>(R.id.contact_edit_last_name)
            Host.await("Bo in the form") { last?.isShown == true && last.text.toString() == "Friend" }
            last.setText("Friendly")
            screens.getScreen(EScreenList.GENBAND_CONTACT_EDIT)!!.onMenuItemClick(RoboMenuItem(R.id.mi_edit_save))
            // The module must see the new last name, and the next line checks the server.
            Host.await("Bo changed") { module.getFriendContactByFriendKey("bo")?.lastName == "Friendly" }
            // Had the PUT added an entry instead of replacing one, there would be more than one
            // key.
            assertEquals(listOf("bo"), synchronized(book) { book.keys.toList() })
        } finally {
            // Stops the server with no delay, so it never outlives the test even when an assertion
            // fails.
            server.stop(0)
        }
    }
}
