/*
 * Checks that analytics posts one report for each ended call. A local HTTP server on a free port
 * collects request bodies at /analytics, and the settings enable analytics and point the post URL
 * at that server. After messaging is started, the test waits until the analytics controller
 * exists, registers a SIP account and makes two calls that each last more than a second. It then
 * expects two posts, each with one call. The server is stopped in finally, even when an assertion
 * fails.
 */
package com.lanvino.common.controller.analytics.generic

import android.os.Looper
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.voip.Host
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** With analytics on, each ended call is stored and its report posted to the analytics server. */
@RunWith(RobolectricTestRunner::class)
class GenericAnalyticsTest {
    /**
     * The main looper is idled before every check, so work the app posts to the main thread runs
     * between polls.
     */
    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun twoCallsAreReportedToTheAnalyticsServer() {
        val reports = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port, which is read back to build the post URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/analytics") { exchange ->
            reports += exchange.requestBody.readBytes().decodeToString()
            // A length of -1 means the answer has no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            BriaGraph.initialize(app)
            with(BriaGraph.settings) {
                set(ESetting.FeatureAnalytics, true)
                set(ESetting.EnableAnalytics, true)
                set(ESetting.AnalyticsSendAfterCallEnabled, true)
                set(ESetting.ProvisioningUsername, "ann@example.com")
                set(ESetting.VQmonFeedbackPostUrl, "http://127.0.0.1:${server.address.port}/analytics")
            }
            Host.startMessaging(app)
            // The test reads the Lazy behind the property instead of the property itself. Reading
            // the property would create the controller, and the test wants to wait for the app to
            // create it.
            val analytics = BriaGraph::class.java.getDeclaredField("genericAnalyticsController\$delegate").apply { isAccessible = true }
            await("the analytics started") { (analytics.get(BriaGraph) as Lazy<*>).isInitialized() }
            val account = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "ann", "secret",
                    EAccountSetting.AccountName to "phone")
            await("registered") { account.isActive }

            val phone = BriaGraph.phoneCtrl
            for (number in listOf("2001", "2002")) {
                // Each iteration places one call, and only one call exists at a time.
                phone.call(number, "phone", "Bob", CallData.ECallType.Generic)
                val call = phone.callListCopy.single()
                await("answered") { call.callState == ECallStates.STATE_CONFIRMED }
                // A call shorter than a second, with no failure, is not reported.
                val answered = System.currentTimeMillis()
                // 1100 ms leaves a margin above the one-second minimum.
                await("a second of talk") { System.currentTimeMillis() - answered > 1100 }
                phone.hangup(call.callId)
                await("ended") { phone.callCount == 0 }
            }
            await("two reports posted") { reports.size == 2 }
            // Each post carries exactly one call element, so the two calls were not merged into
            // one report.
            assertEquals(listOf(1, 1), reports.map { Regex("<call>").findAll(it).count() })
        } finally {
            // The server stops without any delay.
            server.stop(0)
        }
    }
}
