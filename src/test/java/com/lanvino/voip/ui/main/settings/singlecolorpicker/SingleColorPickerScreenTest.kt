/*
 * Opens Preferences, which shows the developer settings list, and finds the brand default colour's
 * row by its setting in the adapter's items. It scrolls that row into view and taps it to open the
 * colour picker. It then sets a colour on the picker view, saves from the menu and waits for the
 * setting to hold that colour.
 */
package com.lanvino.voip.ui.main.settings.singlecolorpicker

import androidx.recyclerview.widget.RecyclerView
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
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsAdapter
import com.rarepebble.colorpicker.ColorPickerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** A colour setting, tapped in the preferences, is picked with the colour picker and stored. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class SingleColorPickerScreenTest {

    @Test
    fun aPickedColourIsStoredInItsSetting() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
        open(main, app.getString(R.string.tPreferences))
        Host.await("the preferences") { shown(main, EScreenList.DEVELOPER_SETTINGS) != null }
        val list = shown(main, EScreenList.DEVELOPER_SETTINGS)!!.layout.findViewById<RecyclerView>(R.id.developer_settings_list)
        // indexOfFirst gives -1 when no item holds the setting; no holder is then ever found.
        val row = (list.adapter as DeveloperSettingsAdapter).items.indexOfFirst { it.setting == ESetting.ColorBrandDefault }
        list.scrollToPosition(row)
        // RecyclerView binds only the rows near the viewport, so the scroll and this wait give the
        // row a holder before it is clicked.
        Host.await("the colour's row") { list.findViewHolderForAdapterPosition(row) != null }
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()

        Host.await("the colour picker") { shown(main, EScreenList.SINGLE_COLOR_PICKER) != null }
        val picker = shown(main, EScreenList.SINGLE_COLOR_PICKER)!!
        // 0xFF112233 is a Long literal, so toInt is needed for the Int colour, which comes out
        // negative. It is stored as the text FF112233: alpha first, upper case, with no prefix.
        picker.layout.findViewById<ColorPickerView>(R.id.single_color_picker_screen_color_picker_view).setCurrentColor(0xFF112233.toInt())
        picker.onMenuItemClick(RoboMenuItem(R.id.mi_single_color_picker_save))
        Host.await("the stored colour") { BriaGraph.settings.getStr(ESetting.ColorBrandDefault) == "FF112233" }
        // Saving also closes the picker screen.
        assertEquals(null, shown(main, EScreenList.SINGLE_COLOR_PICKER))
    }
}
