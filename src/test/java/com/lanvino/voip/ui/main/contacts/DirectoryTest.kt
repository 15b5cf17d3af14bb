/*
 * Runs the Directory tab against the LDAP server set in the settings, then copies one found entry
 * into the phone's address book. The contacts permissions and phone contacts are set up before the
 * main activity starts. The Directory tab is reached by clicking its label on the contact root.
 * Eight searches then alternate between two names through the RemoteTabPresenter, and each must
 * show only its own result. Finally Grace's row goes to her details, then through the
 * add-to-native menu item to the edit form, whose save must leave a local contact that can be
 * found by number.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.PhoneContacts
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.tabscreen.RemoteTabPresenter
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/**
 * The Directory tab searches the LDAP directory, answered each time it connects anew,
 * and an entry found is copied to the phone's contacts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class DirectoryTest {
    @Test
    fun everySearchIsAnsweredAndAnEntryIsCopiedToThePhone() {
        // Write access is needed at the end, when the edit form saves the entry as a local phone
        // contact.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        PhoneContacts.install()
        BriaGraph.settings.set(ESetting.LdapEnabled, true)
        BriaGraph.settings.set(ESetting.LdapServer, "ldap.example.com")
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        val screens = main.newScreenManager
        screens.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
        // findViewsWithText matches any view whose text contains the given text, ignoring case, so
        // this returns the first such view that is shown, or null if none is.
        fun shown(text: String) = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
                .firstOrNull { it.isShown }
        // The label itself is not what takes the click, so the next line clicks its parent.
        Host.await("the Directory tab") { shown(app.getString(R.string.tDirectory)) != null }
        (shown(app.getString(R.string.tDirectory))!!.parent as View).performClick()
        // The presenter is cast only once the remote tab screen is visible, so that getScreen does
        // not return null at that point.
        Host.await("the Directory tab shown") { screens.getScreen(EScreenList.REMOTE_TAB_SCREEN)?.isVisible == true }
        val directory = screens.getScreen(EScreenList.REMOTE_TAB_SCREEN)!!.presenter as RemoteTabPresenter

        // Each search connects anew while the search is already on its way.
        repeat(8) {
            // The rows show the first and the last name apart.
            val (first, last, other) = if (it % 2 == 0) listOf("Grace", "Hopwood", "Mathers") else listOf("Alan", "Mathers", "Hopwood")
            // Even rounds (0, 2, 4, 6) search "Grace" and expect "Hopwood" without "Mathers". Odd
            // rounds search "Alan" and expect the reverse, so any row left over from the previous
            // search fails the wait.
            directory.startRemoteProcess(first)
            Host.await("$first found") { shown(last) != null && shown(other) == null }
            // The search is stopped before the next round starts a new one.
            directory.stopRemoteProcess()
        }
        directory.startRemoteProcess("Grace")
        Host.await("Grace found") { shown("Hopwood") != null }
        // Walks up from the "Hopwood" text to the ancestor whose parent is the RecyclerView, which
        // is the row, and clicks it. first throws if no such ancestor exists.
        generateSequence(shown("Hopwood")) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        // The details are ready once the display presenter's nickname joins the first and last
        // names of the entry.
        Host.await("Grace's details") {
            (screens.getScreen(EScreenList.CONTACT_DISPLAY)?.presenter as? ContactDisplayPresenter)?.nickname == "Grace Hopwood"
        }
        // The screen's menu handler is called directly with an item that carries the add-to-native
        // id.
        screens.getScreen(EScreenList.CONTACT_DISPLAY)!!.onMenuItemClick(RoboMenuItem(R.id.miContactDetailsAddToNative))

        val first = main.findViewById<EditText>(R.id.contact_edit_first_name)
        // A first name of "Grace" shows that the entry's fields were carried into the edit form.
        Host.await("the entry in the form") { first?.isShown == true && first.text.toString() == "Grace" }
        screens.getScreen(EScreenList.CONTACT_EDIT)!!.onMenuItemClick(RoboMenuItem(R.id.mi_edit_save))
        // The contact search is polled until the number resolves to a LOCAL contact, meaning the
        // save has reached the phone's contacts.
        Host.await("Grace on the phone") { BriaGraph.startContactsSearch().byNumber("3001").synchronous()?.type == Contact.Type.LOCAL }
        assertEquals("Grace Hopwood", BriaGraph.startContactsSearch().byNumber("3001").synchronous()?.displayName)
    }
}
