/*
 * Stores two phone contacts as favorites, one with two numbers and one with one, and registers a
 * SIP account so that taps can place calls. It then drives the Favorites tab. Tapping the contact
 * with two numbers opens a chooser, and the number picked there must be the one called. The
 * one-number contact is called directly. Each call is checked and hung up before the next tap. A
 * favorite removed through the presenter must return with undo. The contact root's clear item must
 * empty both the list and the stored favorites.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.PhoneContacts
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * The Favorites tab lists the stored favorites. A tap calls one, through the number
 * chooser when it has several numbers; one removed comes back with undo, and clear empties the tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class FavoriteTabTest {
    @Test
    fun favoritesAreListedCalledThroughTheChooserRemovedWithUndoAndCleared() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        PhoneContacts.install()
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        val sip = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "ann", "secret")
        // Builds a local contact with last name "Fav" and display name "$first Fav", holding one
        // phone entry per number, and creates it. It then adds a favorite for the settings' owner
        // that points at the new contact's id.
        fun favorite(first: String, vararg numbers: String) {
            val contact = Contact(Contact.Type.LOCAL, "").apply {
                firstName = first
                lastName = "Fav"
                displayName = "$first Fav"
                numbers.forEach { phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, it)) }
            }
            // blockingGet waits for the created contact's id, which the favorite builder takes as
            // an Int.
            val id = BriaGraph.contactsApi.createContact(contact).blockingGet().toInt()
            BriaGraph.favoritesApi.addFavorite(FavoriteDataItem.builder(id, BriaGraph.settings.owner, "$first Fav").build())
        }
        favorite("Kim", "2001", "2002")
        favorite("Lee", "3001")
        // Calls are placed through this account, so the taps below wait for it to be active.
        Host.await("the SIP account registered") { sip.isActive }

        val screens = main.newScreenManager
        screens.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
        fun shown(text: String) = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
                .firstOrNull { it.isShown }
        Host.await("the Favorites tab") { shown(app.getString(R.string.tFavorites)) != null }
        (shown(app.getString(R.string.tFavorites))!!.parent as View).performClick()
        // Like shown, but returns the list row (the ancestor whose parent is the RecyclerView) of
        // the first shown match. Matches outside any list are skipped, and the result is null when
        // no row carries the name.
        fun row(name: String) = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, name, View.FIND_VIEWS_WITH_TEXT) }
                .filter { it.isShown }.firstNotNullOfOrNull { generateSequence(it) { v -> v.parent as? View }.firstOrNull { v -> v.parent is RecyclerView } }
        Host.await("both favorites listed") { row("Kim Fav") != null && row("Lee Fav") != null }

        val phone = BriaGraph.phoneCtrl
        // single requires exactly one call. Waiting for the call list to empty keeps the next
        // tap's call from meeting this one, and remoteUser is returned so the dialled number can
        // be compared.
        fun calledAndHungUp(): String {
            Host.await("a call") { phone.callListCopy.isNotEmpty() }
            val call = phone.callListCopy.single()
            phone.hangup(call.callId)
            Host.await("the call ended") { phone.callListCopy.isEmpty() }
            return call.remoteUser
        }
        // Kim has two numbers: the chooser offers both, and the second one is called.
        row("Kim Fav")!!.performClick()
        // Looks for "2002" only inside the latest dialog's window, so it stays null until the
        // chooser is open.
        fun chooser() = ShadowDialog.getLatestDialog()?.window?.decorView?.let { dialog ->
            ArrayList<View>().also { dialog.findViewsWithText(it, "2002", View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
        }
        Host.await("the number chooser") { chooser() != null }
        // Clicks the chooser's row for the second number rather than its bare text view.
        generateSequence(chooser()) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        assertEquals("2002", calledAndHungUp())
        // Lee has a single number, so the tap calls it with no chooser.
        row("Lee Fav")!!.performClick()
        assertEquals("3001", calledAndHungUp())

        val tab = screens.getScreen(EScreenList.FAVORITE_TAB_SCREEN)!!.presenter as FavoriteTabPresenter
        // first throws if "Lee Fav" is not among the presenter's items.
        tab.deleteActiveItemFromFavorite(tab.listData.items.first { it.favorite.name == "Lee Fav" }.favorite)
        // Removal must both drop the row and offer the undo action.
        Host.await("Lee removed") { row("Lee Fav") == null && shown(app.getString(R.string.undo_action)) != null }
        shown(app.getString(R.string.undo_action))!!.performClick()
        Host.await("Lee back") { row("Lee Fav") != null }

        // The contact root's menu item clears the favorites.
        screens.getScreen(EScreenList.CONTACT_ROOT_SCREEN)!!.onMenuItemClick(RoboMenuItem(R.id.mi_favorites_clear) as MenuItem)
        // Clearing must drop both rows from the tab.
        Host.await("the tab emptied") { row("Kim Fav") == null && row("Lee Fav") == null }
        // The store itself is checked, not just the list, for the current owner.
        assertEquals(0, BriaGraph.favoritesApi.allFavoritesByCurrentOwner.size)
    }
}
