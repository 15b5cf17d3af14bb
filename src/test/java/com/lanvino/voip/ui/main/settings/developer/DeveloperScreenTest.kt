/*
 * Sets the debuggable flag on the running app and calls ClientConfig init again, then opens the
 * developer tools from the settings menu. It checks that Keep selection swaps itself for Remove
 * selection in the toolbar menu and that the features item opens the feature switcher dialog. It
 * also checks that the settings item and the settings viewer item each lead to their own screen;
 * the tools are reopened between those two steps.
 */
package com.lanvino.voip.ui.main.settings.developer

import android.content.pm.ApplicationInfo
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.uireusable.dialogs.FeatureSwitcherDialog
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.SettingsMenu.open
import com.lanvino.voip.ui.main.settings.SettingsMenu.shown
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * In a debuggable build the settings menu has the developer tools, whose menu keeps the
 * selection and opens the settings editor, the settings viewer and the feature switcher.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class DeveloperScreenTest {

    @Test
    fun theDeveloperToolsOpenTheSettingsScreensAndTheFeatureSwitcher() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
        // The flag changes on the live ApplicationInfo after start, so the init call that follows
        // has to read it again.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ClientConfig.get().init(app)

        open(main, app.getString(R.string.tDeveloperOptions))
        Host.await("the developer tools") { shown(main, EScreenList.DEVELOPER) != null }
        // Keep selection, run from the menu, gives way to Remove selection.
        val menu = shown(main, EScreenList.DEVELOPER)!!.toolbar.menu
        // performIdentifierAction runs the item through the menu's callback, as a tap would.
        menu.performIdentifierAction(R.id.developer_screen_menu_keep_selection, 0)
        Host.await("Remove selection in the menu") { menu.findItem(R.id.developer_screen_menu_remove_selection) != null }
        // findItem still finds a hidden item, so a null here means Keep selection was removed from
        // the menu.
        assertNull(menu.findItem(R.id.developer_screen_menu_keep_selection))
        shown(main, EScreenList.DEVELOPER)!!.onMenuItemClick(RoboMenuItem(R.id.developer_screen_menu_features))
        Host.await("the feature switcher") { (ShadowDialog.getLatestDialog() as? FeatureSwitcherDialog)?.isShowing == true }
        // The dialog is dismissed so that it doesn't stay open over the screens that follow.
        ShadowDialog.getLatestDialog().dismiss()

        shown(main, EScreenList.DEVELOPER)!!.onMenuItemClick(RoboMenuItem(R.id.developer_screen_menu_settings))
        Host.await("the settings editor") { shown(main, EScreenList.DEVELOPER_SETTINGS) != null }
        // The settings editor replaced the developer screen, so the tools are opened again before
        // the viewer is tried.
        open(main, app.getString(R.string.tDeveloperOptions))
        Host.await("the developer tools again") { shown(main, EScreenList.DEVELOPER) != null }
        shown(main, EScreenList.DEVELOPER)!!.onMenuItemClick(RoboMenuItem(R.id.developer_screen_menu_settings_viewer))
        Host.await("the settings viewer") { shown(main, EScreenList.SETTINGS_VIEWER) != null }
    }
}
