/*
 * Runs the Do not disturb page against an embedded JDK HTTP server on the loopback address. The
 * server keeps one field map per service, named by the last path segment of the request, and
 * merges the flat elements of each PUT body into it. It answers every request with the whole map
 * as a Service document. The test seeds the service as active, points the XSI settings at the
 * server's port and waits for the checkbox to show on. It then taps the checkbox and waits until
 * both the server's map and the checkbox show off.
 */
package com.lanvino.voip.ui.main.settings.bw

import android.preference.CheckBoxPreference
import android.widget.ListView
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
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * The call management item "Do not disturb" opens the BroadWorks settings on that page,
 * which shows and changes the service on the XSI server (played here by a local server that keeps
 * each service's fields).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class BwSettingsScreenTest {

    /**
     * The server's handler thread and the test thread both use this map, so the outer map is
     * concurrent.
     */
    private val services = ConcurrentHashMap<String, MutableMap<String, String>>()
    /**
     * Port 0 lets the system pick a free port, which is read back through address.port when the
     * settings are filled in; a backlog of 0 takes the system default.
     */
    private val xsi = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A service requested before it was seeded is created as inactive, so reading it answers
        // active false.
        createContext("/com.broadsoft.xsi-actions/v2.0/user/alice@example.com/services/") { exchange ->
            val service = services.getOrPut(exchange.requestURI.path.substringAfterLast('/')) { mutableMapOf("active" to "false") }
            if (exchange.requestMethod == "PUT") {
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                // Each text-only element with a matching close tag overwrites its field: a body of
                // <Service><active>false</active></Service> sets active to false, while the
                // wrapping element and any element with attributes don't match.
                Regex("<(\\w+)>([^<]*)</\\1>").findAll(body).forEach { service[it.groupValues[1]] = it.groupValues[2] }
            }
            val answer = "<Service xmlns=\"http://schema.broadsoft.com/xsi\">" +
                    service.entries.joinToString("") { "<${it.key}>${it.value}</${it.key}>" } + "</Service>"
            exchange.sendResponseHeaders(200, answer.length.toLong())
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        start()
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own server; stop(0) closes
     * it without waiting for open exchanges.
     */
    @After
    fun stop() = xsi.stop(0)

    @Test
    fun doNotDisturbIsShownAndChangedOnTheXsiServer() {
        services["DoNotDisturb"] = mutableMapOf("active" to "true")
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual)
        BriaGraph.settings.set(ESetting.BroadWorksXsiServer, "http://127.0.0.1:${xsi.address.port}")
        BriaGraph.settings.set(ESetting.BroadWorksXsiUsername, "alice@example.com")
        BriaGraph.settings.set(ESetting.BroadWorksXsiPassword, "secret")
        BriaGraph.settings.set(ESetting.FeatureRogersCallManagement, true)

        open(main, app.getString(R.string.call_management_DoNotDisturb))
        Host.await("the BroadWorks settings") { shown(main, EScreenList.BW_SETTINGS) != null }
        // These are functions rather than values so that each poll reads the current fragment and
        // preference, both null until the page is built.
        fun page() = main.fragmentManager.findFragmentById(R.id.preference_screen_container) as CpcPreferenceFragment?
        fun enabled() = page()?.findPreference("BroadworksDoNotDisturbEnabled") as CheckBoxPreference?
        Host.await("do not disturb read from the server") { enabled()?.isChecked == true }

        val list = page()!!.view!!.findViewById<ListView>(android.R.id.list)!!
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // The server's map turning false shows that the change was sent by PUT, not just shown on
        // the page.
        Host.await("do not disturb off on the server") { services["DoNotDisturb"]!!["active"] == "false" }
        Host.await("do not disturb shown off") { enabled()?.isChecked == false }
    }
}
