/*
 * Checks that a successful login writes each provisioned section (block list, SMS headers, custom
 * web tabs and push-to-talk) into the settings. It also checks how malformed or blank entries in
 * those sections are treated. A local HTTP server answers each request with the next queued
 * (status, body) pair. logIn queues that pair, starts the login and polls until both the request
 * and the login state have left InProgress. A second login then shows which settings a later,
 * partial answer clears and which it leaves alone.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.phone.CallBlockingItem
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import com.lanvino.common.util.CustomWebTab
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress

/** A provisioning login applies the server's PTT, block list, SMS header and web tab settings. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningProcessorsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The queue is first in, first out: each request to /prov takes the oldest pair. logIn
     * therefore queues exactly one answer before each login.
     */
    private val answers = ArrayDeque<Pair<Int, String>>()
    /**
     * The server binds to the loopback address on an OS-chosen port, and logIn builds the URL from
     * that port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/prov") { ex ->
            val (code, body) = answers.removeFirst()
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val settings = Settings.get(app)
    private val provisioning = Provisioning.get(app)

    @After
    fun tearDown() {
        server.stop(0)
        provisioning.destroy()
        settings.destroy()
    }

    /**
     * The poll loop has no assertion, so after 10 seconds it simply returns whatever request state
     * it finds. The callers' assertEquals on that state is what fails a slow login.
     */
    private fun logIn(code: Int, xml: String): ERequestState {
        answers.add(code to xml)
        provisioning.logIn("alice", "pw", "http://127.0.0.1:${server.address.port}/prov")
        val end = System.currentTimeMillis() + 10000
        while ((provisioning.lastRequest!!.state == ERequestState.InProgress || provisioning.loginState == EProvisioningState.InProgress)
                && System.currentTimeMillis() < end) Thread.sleep(20)
        return provisioning.lastRequest!!.state
    }

    /**
     * This answer mixes valid entries with malformed ones, so each assertion below shows which
     * entries are kept and which are dropped.
     */
    private val full = """<?xml version="1.0"?><cpc_mobile>
        <block_list><block value="1001"/><block value="" anonymous="true"/><block value="1002" noName="TRUE"/></block_list>
        <custom_sms_headers><item header="X-A"/><item header=""/><item/><item header="X-B"/></custom_sms_headers>
        <gui_custom_view_list><gui_custom_view>
          <data><name>title</name><value>Tab</value></data><data><name>url</name><value>http://tabs.example/</value></data>
          <data><name>enabled</name><value>1</value></data><data><name>index</name><value>two</value></data>
        </gui_custom_view></gui_custom_view_list>
        <push_to_talk><ptt_channels> a, b ,c</ptt_channels><unicast port="6000"><ip_ranges>
          <range start="192.0.2.1" end="192.0.2.9"/><range start="192.0.2.20"/></ip_ranges></unicast></push_to_talk>
        </cpc_mobile>"""

    @Test
    fun loginAppliesTheProvisionedSettings() {
        assertEquals(ERequestState.FinishedSuccess, logIn(200, full))
        assertEquals(EProvisioningState.LoggedIn, provisioning.loginState)
        // Three blocks give two entries. "1001" and "1002" are kept, and the block with an empty
        // value adds no entry. Its anonymous="true" still counts, and noName="TRUE" in upper case
        // still counts, as the next line checks.
        assertEquals(listOf(CallBlockingItem("1001", true), CallBlockingItem("1002", true)),
                settings.getList(ESetting.CallBlockingList, CallBlockingItem::class.java))
        assertTrue(settings.getBool(ESetting.CallBlockingUnknownEnabled) && settings.getBool(ESetting.CallBlockingNoName))
        // Four items give two headers. The item with header="" and the item with no header
        // attribute are dropped, leaving X-A and X-B in order.
        assertEquals(listOf("X-A", "X-B"), settings.getList(ESetting.CustomSMSHeaders, String::class.java))
        val tab = settings.getList(ESetting.CustomWebTabs, CustomWebTab::class.java).single()
        // The tab has no icon entry, so icon is null. The value "1" reads as enabled, and the
        // non-numeric index "two" ends up as 0.
        assertEquals(listOf("Tab", "http://tabs.example/", null, true, 0), listOf(tab.title, tab.url, tab.icon, tab.enabled, tab.index))
        // The raw text " a, b ,c" is split on commas and trimmed to a, b and c.
        assertEquals(listOf("a", "b", "c"), settings.getList(ESetting.PttChannels, String::class.java))
        assertEquals(6000, settings.getInt(ESetting.PttUnicastPort))
        val range = PttUnicastIpRange().apply { start = "192.0.2.1"; end = "192.0.2.9" }
        assertEquals(listOf(range), settings.getList(ESetting.PttUnicastIpRanges, PttUnicastIpRange::class.java))

        // A later answer clears the channels given empty and leaves what it omits alone.
        assertEquals(ERequestState.FinishedSuccess, logIn(200, "<cpc_mobile><push_to_talk><ptt_channels/><unicast port=\"x\"/></push_to_talk></cpc_mobile>"))
        assertEquals(emptyList<String>(), settings.getList(ESetting.PttChannels, String::class.java))
        assertEquals(6000, settings.getInt(ESetting.PttUnicastPort))
        assertEquals(listOf("X-A", "X-B"), settings.getList(ESetting.CustomSMSHeaders, String::class.java))
        assertEquals(listOf(range), settings.getList(ESetting.PttUnicastIpRanges, PttUnicastIpRange::class.java))
    }
}
