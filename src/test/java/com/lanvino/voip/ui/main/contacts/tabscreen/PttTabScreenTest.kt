/*
 * Starts the main activity and then stores push-to-talk as enabled with two channels. It selects
 * the channels tab by its title on the contact root and waits for both channel names. Bravo is
 * pinned with its star. Alpha's long-press menu is taken from the PTT screen and used twice, first
 * to make alpha the default and then to disable it. Each step is checked on the screen, and the
 * last one against the stored channels.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The push-to-talk tab lists the provisioned channels; one is pinned, made default and disabled from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class PttTabScreenTest {
    @Test
    fun theChannelsAreListedPinnedMadeDefaultAndDisabled() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        // What push-to-talk's provisioning stores.
        BriaGraph.settings.set(ESetting.PushToTalkEnabled, true)
        BriaGraph.settings.set(ESetting.PttChannels, listOf("alpha", "bravo"))
        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
        val tabs = main.findViewById<TabLayout>(R.id.contact_root_tabs)
        val title = app.getString(R.string.tPttChannels)
        // The tab appears only after the settings above have been read, hence the wait before
        // selecting it.
        Host.await("the channels tab") { (0 until tabs.tabCount).any { tabs.getTabAt(it)!!.text == title } }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text == title }.select()
        Host.await("the channels listed") { Host.visibleTexts(main).containsAll(listOf("alpha", "bravo")) }

        // Returns the tile among the list's direct children whose channel id text equals name,
        // waiting until it exists.
        fun tile(name: String): View {
            fun find() = main.findViewById<ViewGroup>(R.id.ptt_channels_all_channels).let { list ->
                (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.ptt_channel_id).text == name }
            }
            Host.await("$name's tile") { find() != null }
            return find()!!
        }
        val channels = BriaGraph.pttChannels
        tile("bravo").findViewById<View>(R.id.ptt_channel_pin_star).performClick()
        // Pinning shows the pinned channels section.
        Host.await("bravo pinned") { main.findViewById<View>(R.id.ptt_channels_pinned_channels).isShown }

        // A long press opens the channel's menu: it sets the default, then disables the channel.
        fun choose(name: String, item: Int) {
            tile(name).performLongClick()
            val screen = main.newScreenManager.getScreen(EScreenList.PTT_TAB_SCREEN)!!
            val popup = AbstractScreen::class.java.getDeclaredField("mPopupMenu").apply { isAccessible = true }.get(screen) as PopupMenu
            popup.menu.performIdentifierAction(item, 0)
        }
        choose("alpha", R.id.ptt_set_default)
        Host.await("alpha the default") { main.findViewById<View>(R.id.ptt_default_channel_defined).isShown }
        choose("alpha", R.id.ptt_disable_channel)
        // The stored channels must equal these two values exactly and in this order.
        Host.await("alpha disabled") {
            channels.allChannels == listOf(PttChannel("alpha", false, true), PttChannel("bravo", true, false))
        }
    }
}
