/*
 * Checks that, with the call-log feature flag set and both the subscription and its add-on
 * reported as bought, the call history lists entries fetched from an HTTP server started inside
 * the test, not local calls. The embedded server records each request's method and user-relative
 * path in a shared list. It answers two path suffixes with fixed XML: a service list naming Basic
 * Call Logs, and a call-log document with one placed, one received and one missed entry. Any other
 * path gets a 404. The test points the settings at that server, reports the purchases through the
 * billing listener, registers an account and waits for the service list to be read before opening
 * the call log screen.
 */
package com.lanvino.voip.ui.main.calllog

import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingImpl
import com.lanvino.common.controller.billing.google3.GoogleBilling3ItemMap
import com.lanvino.common.controller.billing.google3.GoogleBilling3Purchase
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** With BroadWorks bought and on, the call history is the XSI server's call logs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class BroadWorksCallLogTest {
    /**
     * The server's handler thread writes this list and the test thread reads it, so it is a
     * copy-on-write list. Each entry is the method, a space, then the path after /user/, which
     * lets the final assertion check which request came last.
     */
    private val asked = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the OS pick a free port, which is read back through address.port when the server
     * setting is written. A backlog of 0 leaves HttpServer's default queue length.
     */
    private val xsi = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/com.broadsoft.xsi-actions/v2.0/user/") { exchange ->
            val path = exchange.requestURI.path
            asked += "${exchange.requestMethod} ${path.substringAfter("/user/")}"
            fun entry(id: String, number: String, name: String, time: String) =
                    "<callLogsEntry><callLogId>$id</callLogId><phoneNumber>$number</phoneNumber><name>$name</name><time>$time</time></callLogsEntry>"
            // The paths are matched by suffix only, so any user segment works. An unknown path
            // yields null, which becomes a 404 with no body.
            val body = when {
                path.endsWith("/services") -> "<Services><service><name>Basic Call Logs</name></service></Services>"
                path.endsWith("/directories/CallLogs") -> "<CallLogs><placed>" + entry("p1", "2001", "Bob", "2024-05-04T10:00:00.000Z") +
                        "</placed><received>" + entry("r1", "3001", "Carol", "2024-05-04T11:00:00.000Z") +
                        "</received><missed>" + entry("m1", "9999", "Dave", "2024-05-04T12:00:00.000Z") + "</missed></CallLogs>"
                else -> null
            }?.toByteArray()
            // A length of -1 tells HttpServer that no body follows. For 200 the exact byte count
            // is sent, so the response has a fixed length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // Closing the response stream completes the exchange, including on the 404 path where
            // nothing is written.
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }

    /**
     * Stops the server after each test so its port and thread are released. A delay of 0 stops it
     * without waiting for open exchanges.
     */
    @After
    fun tearDown() = xsi.stop(0)

    @Test
    fun theServersPlacedReceivedAndMissedCallsAreListed() {
        // The brand has BroadWorks.
        val settings = BriaGraph.settings
        settings.set(ESetting.FeatureBroadWorks, true)
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual) as AbstractActivity
        settings.set(ESetting.BroadWorksXsiServer, "http://127.0.0.1:${xsi.address.port}")
        settings.set(ESetting.BroadWorksXsiUsername, "ann")
        settings.set(ESetting.BroadWorksXsiPassword, "secret")
        // Test code plays the store: the billing library reports the subscription and BroadWorks paid.
        val listener = BillingCtrl::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(BriaGraph.billingCtrl) as IBillingImpl.Listener
        // Reflection reaches the controller's private listener so purchases can be reported as the
        // store would report them. Both the annual subscription and the add-on are sent, each
        // mapped to its SKU, with an order id and token built from the item name.
        listener.onPurchasesUpdated(listOf(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.BroadWorksFeature).map {
            GoogleBilling3Purchase("inapp", GoogleBilling3ItemMap.getSku(it), "order-$it", 1L, "token-$it")
        })
        settings.set(ESetting.BroadWorksEnabled, true)
        val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "phone", "secret",
                EAccountSetting.AccountName to "phone")
        // Waiting for isBasicCallLogsSupported means the services request has been answered before
        // the call log screen is opened. The account must also be active at that point.
        Host.await("the account registered and its BroadWorks services read") {
            account.isActive && BriaGraph.bwServiceMgtController.isBasicCallLogsSupported
        }

        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CALL_LOG_LIST)
        // The server's missed call is unread: the missed tab opens.
        Host.await("the missed call alone") { Host.visibleTexts(main).let { it.contains("Dave") && !it.contains("Bob") } }
        // Tab 0 is the all-calls tab. After selecting it, the placed and received entries must
        // appear next to the missed one.
        main.findViewById<TabLayout>(R.id.calllog_list_screen_tabs)!!.getTabAt(0)!!.select()
        Host.await("the server's calls listed") { Host.visibleTexts(main).containsAll(listOf("Bob", "Carol", "Dave")) }
        // The last request must be the call-log fetch for the user, which shows the listed rows
        // came from this server.
        assertEquals("GET ann@example.com/directories/CallLogs", asked.last())
    }
}
