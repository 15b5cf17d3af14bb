package com.lanvino.voip.ui.main.coordinator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.rendator.sdk.XmppApiRoster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The main screen's tab row: each tab shows its screen and is the one selected; a buddy request
 * puts the count on the Contacts tab, forwarding to a number puts its short label on Settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class MainTabsTest {
    @Test
    fun eachTabShowsItsScreenAndTheContactsAndSettingsTabsCarryTheirBadges() {
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.IMPSFeature) as AbstractActivity
        val tabs = main.findViewById<TabsLayout>(R.id.main_coordinator_tabs)
        val screens = listOf(EScreenList.DIALER, EScreenList.CONTACT_ROOT_SCREEN, EScreenList.CALL_LOG_LIST,
                EScreenList.CONVERSATION_LIST, EScreenList.SETTINGS)
        for (i in listOf(1, 2, 3, 4, 0)) {
            tabs.getChildAt(i).performClick()
            Host.await("${screens[i]} shown, its tab alone selected") {
                main.newScreenManager.getScreen(screens[i])?.layout?.isShown == true
                        && (0 until tabs.childCount).filter { tabs.getChildAt(it).isSelected } == listOf(i)
            }
        }
        // Only a pressed tab takes the highlight colour; the selected one keeps the tab bar's.
        val dialer = tabs.getChildAt(0).apply { isPressed = true }
        val highlight = (dialer.background.current as ColorDrawable).color
        dialer.isPressed = false
        assertNotEquals(highlight, (dialer.background.current as? ColorDrawable)?.color)
        // The badges that the tab row draws: each text with the tab that it is drawn on.
        fun badges(): List<Pair<String, Int>> {
            val drawn = mutableListOf<Pair<String, Int>>()
            tabs.draw(object : Canvas(Bitmap.createBitmap(tabs.width, tabs.height, Bitmap.Config.ARGB_8888)) {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                    drawn += text to (0 until tabs.childCount).single { x >= tabs.getChildAt(it).left && x < tabs.getChildAt(it).right }
                }
            })
            return drawn
        }
        assertEquals(emptyList<Pair<String, Int>>(), badges())

        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        Host.await("Ann signed in") { ann.isActive && ann.canPerformXmppOperations() }
        // Bob, on another device, asks to see Ann's presence.
        val bob = Host.otherDevice(app, "bob").apply { enable() }
        XmppApiRoster.get(bob).createRoster().subscribePresence("ann@example.com", "Bob", "", emptyList())
        Host.await("1 on the Contacts tab") { badges() == listOf("1" to 1) }

        BriaGraph.settings.set(ESetting.ForwardToNumber, "5550100")
        BriaGraph.settings.set(ESetting.ForwardCalls, true)
        Host.await("the forwarding label on the Settings tab") { badges() == listOf("1" to 1, app.getString(R.string.tForwardCallsShort) to 4) }
    }
}
