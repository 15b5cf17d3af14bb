/*
 * Opens the settings menu items in turn. Each one goes through SettingsMenu.open, which returns to
 * the settings screen, scrolls to the row and clicks it, and then the test waits for the screen or
 * effect that the item leads to. The subscription item answers with a toast and leaves the
 * settings shown. The help item loads the address held by the HelpUrl setting into the web view
 * screen. The announcement steps read the controller's read flag: false before, true once the
 * screen has opened, and false again after the link setting changes, with the controller then
 * reporting the new link.
 */
package com.lanvino.voip.ui.main.settings

import android.webkit.WebView
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.SettingsMenu.open
import com.lanvino.voip.ui.main.settings.SettingsMenu.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The settings menu's items each open what they name: About, the purchase page, the
 * settings editor and viewer, help from the settings' address, and the provisioned
 * announcement, unread until opened.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class SettingsMenuItemsTest {

    @Test
    fun eachItemOpensItsScreen() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual)

        open(main, app.getString(R.string.tAboutApp))
        Host.await("the about screen") { shown(main, EScreenList.ABOUT) != null }

        open(main, app.getString(R.string.tSubscription))
        // The annual subscription is bought at start, so the purchase page is expected to answer
        // with the active-subscription toast.
        Host.await("the purchase page's answer") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tSubActive) }
        Host.await("the settings again") { shown(main, EScreenList.SETTINGS) != null }

        open(main, app.getString(R.string.tPreferences))
        Host.await("the settings editor") { shown(main, EScreenList.DEVELOPER_SETTINGS) != null }
        open(main, app.getString(R.string.tAdvancedSettings))
        Host.await("the settings viewer") { shown(main, EScreenList.SETTINGS_VIEWER) != null }

        // The address is set before the item is opened, so the web view is expected to load this
        // exact address.
        BriaGraph.settings.set(ESetting.HelpUrl, "https://help.example.com/phone")
        open(main, app.getString(R.string.tHelp))
        Host.await("the help page") { shown(main, EScreenList.WEBVIEW) != null }
        val page = shown(main, EScreenList.WEBVIEW)!!.layout.findViewById<WebView>(R.id.webview_screen_web_view)
        // The shadow web view records the last URL loaded; it must equal the setting exactly.
        Host.await("the help address") { shadowOf(page).lastLoadedUrl == "https://help.example.com/phone" }

        // Both announcement settings are set before the menu is opened, and the flag is checked
        // first as unread.
        BriaGraph.settings.set(ESetting.SsmEnabled, true)
        BriaGraph.settings.set(ESetting.SsmAnnouncementLink, "https://news.example.com/1")
        assertFalse(BriaGraph.ssmController.isAnnouncementRead())
        open(main, app.getString(R.string.tAnnouncements))
        Host.await("the announcement") { shown(main, EScreenList.ANNOUNCEMENTS) != null }
        assertTrue(BriaGraph.ssmController.isAnnouncementRead())
        // The read state follows the link: changing it to a second address makes the announcement
        // unread again, although the first link was opened.
        BriaGraph.settings.set(ESetting.SsmAnnouncementLink, "https://news.example.com/2")
        assertFalse(BriaGraph.ssmController.isAnnouncementRead())
        assertEquals("https://news.example.com/2", BriaGraph.ssmController.getCurrentAnnouncementLink())
    }
}
