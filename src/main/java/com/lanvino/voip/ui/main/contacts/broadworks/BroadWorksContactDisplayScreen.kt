/*
 * Hosts the BroadWorks display presenter in the shared contact display layout and menu. It routes
 * the presenter's SHOW_CONTACT_EDIT_SCREEN event to the edit screen. It handles the add-to-native
 * menu item only while the presenter reports a BroadWorks contact, and everything else goes to the
 * base screen.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.Manifest
import android.os.Bundle
import android.view.MenuItem

import androidx.annotation.MainThread

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
class BroadWorksContactDisplayScreen : ContactDisplayScreen<BroadWorksContactDisplayPresenter>() {

    override fun getPresenterClass(): Class<BroadWorksContactDisplayPresenter> {
        return BroadWorksContactDisplayPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Only this presenter's own event enum is handled here. Other event types go to the base
        // screen.
        if (event.type is BroadWorksContactDisplayPresenter.Events) {
            when (event.type as BroadWorksContactDisplayPresenter.Events) {
                // The bundle is the one built by addToNative, carrying the add action, the
                // BROADWORKS type and the contact id.
                BroadWorksContactDisplayPresenter.Events.SHOW_CONTACT_EDIT_SCREEN -> goToContactEdit((event.data as Bundle?)!!)
            }
        } else {
            super.onPresenterEvent(event)
        }
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (presenter.isValidScreen) {
            when (menuItem.itemId) {
                R.id.miContactDetailsAddToNative -> {
                    if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                        // 141 is the request code for the contacts permission
                        requestPermission(Manifest.permission.WRITE_CONTACTS,
                                141,
                                activity.getString(R.string.tPermissionContacts))
                    }
                    this.presenter.addToNative()
                    // Returning true marks the click as handled, so the base menu handling doesn't
                    // also run.
                    return true
                }
            }
        }
        return super.onMenuItemClick(menuItem)
    }
    companion object {

        private val TAG = BroadWorksContactDisplayScreen::class.java.simpleName
    }
}
