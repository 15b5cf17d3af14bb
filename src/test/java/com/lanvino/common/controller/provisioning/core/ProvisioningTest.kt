/*
 * Runs a real login against a local HTTP server and checks how Provisioning applies the answer to
 * the settings and the block list. The server picks its reply from the posted form:
 * "password=right" gets a full XML answer, "password=garbled" gets a cut-off document, and
 * anything else gets 401 with no body. An observer attached at construction records each login
 * state change and each error. logIn polls these records while idling the main looper, so the
 * assertions run only after the outcome has been reported. tearDown destroys Provisioning and
 * Settings and stops the server.
 */
package com.lanvino.common.controller.provisioning.core

import android.os.Looper
import com.lanvino.common.controller.phone.CallBlockingHelper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** Login against a provisioning server on this machine, and applying its answer. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)
    /**
     * Port 0 lets the OS choose a free port. The init block reads that port back through
     * server.address.port to build the login URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/login") { ex ->
            val form = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // Only the password part of the form chooses the reply. For example, "wrong" falls to
            // the else branch and gets (401, "").
            val (code, body) = when {
                "password=right" in form -> 200 to XML
                "password=garbled" in form -> 200 to "<cpc_mobile"
                else -> 401 to ""
            }
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that the response has no body, which is what the
            // empty 401 reply needs. A 200 reply sends its exact byte count.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    // As ProvisioningProvider gets it.
    private val provisioning = Provisioning.get(app)
    /**
     * These lists are filled by the observer below and polled by the logIn conditions. The states
     * list keeps every state in order, not just the last one.
     */
    private val states = mutableListOf<EProvisioningState>()
    private val errors = mutableListOf<ProvisioningError>()
    private val observer = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() { states += provisioning.loginState }
        override fun onProvisioningError(error: ProvisioningError) { errors += error }
    }

    /**
     * This runs after the fields above, so the server is already listening when the URL setting is
     * written. Attaching the observer before any login means no state change is missed.
     */
    init {
        provisioning.attachObserver(observer)
        settings.set(ESetting.ProvisioningServerUrl, "http://127.0.0.1:${server.address.port}/login")
    }

    @After
    fun tearDown() {
        provisioning.destroy()
        settings.destroy()
        server.stop(0)
    }

    /** Logs in as the login screen does, with the URL from the server URL setting. */
    private fun logIn(password: String, done: () -> Boolean) {
        // The URL is read back from the setting written in init, so the login goes to the local
        // server.
        provisioning.logIn("alice", password, settings.getStr(ESetting.ProvisioningServerUrl), false)
        // The loop gives up after 20 seconds. Each pass idles the main looper so that work posted
        // there, such as observer callbacks, runs on the test thread.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun loginAppliesTheServersAnswerAndLogsIn() {
        // The test waits for LoggedIn as the last recorded state, not just for any change.
        logIn("right") { states.lastOrNull() == EProvisioningState.LoggedIn }
        assertEquals(EProvisioningState.LoggedIn, provisioning.loginState)
        assertEquals(ProvisioningRequest.ERequestState.FinishedSuccess, provisioning.lastRequest!!.state)
        assertTrue(errors.isEmpty())
        val blocking = CallBlockingHelper(settings)
        // The answer's <block value="666" anonymous="true"/> yields exactly one provisionable
        // entry, "666", and also turns on anonymous-call blocking.
        assertEquals(listOf("666"), blocking.getProvisionableBlockedList().map { it.number })
        assertTrue(blocking.isAnonymousBlockCallEnabled())
        assertEquals(listOf("X-Tenant"), settings.getList(ESetting.CustomSMSHeaders, String::class.java))
        assertEquals("alice", settings.getStr(ESetting.ProvisioningUsername))
        // Not remembered: the password is not stored.
        assertEquals("", settings.getStr(ESetting.ProvisioningPassword))
        // The signed-in user owns the settings until logging out.
        assertEquals("alice", settings.owner)
        // Logging out is expected to hand the settings back to DEFAULT_OWNER and end LoggedOut.
        provisioning.logOut()
        assertEquals(Settings.DEFAULT_OWNER, settings.owner)
        assertEquals(EProvisioningState.LoggedOut, provisioning.loginState)
    }

    @Test
    fun rejectedOrUnreadableAnswersEndLoggedOutWithTheirError() {
        // The 401 reply must produce exactly one error, with reason Unauthorized and the HTTP code
        // kept on the error.
        logIn("wrong") { errors.isNotEmpty() }
        assertEquals(EProvisioningState.LoggedOut, provisioning.loginState)
        assertEquals(ProvisioningError.EReason.Unauthorized, errors.single().reason)
        assertEquals(401, errors.single().httpCode)
        assertEquals(ProvisioningRequest.ERequestState.FinishedError, provisioning.lastRequest!!.state)

        // The second login waits for a second error. Its answer "<cpc_mobile" arrives with status
        // 200 but cannot be parsed, so it is expected to fail as ErrorProcessingResponse.
        logIn("garbled") { errors.size == 2 }
        assertEquals(ProvisioningError.EError.ErrorProcessingResponse, errors[1].error)
        assertEquals(EProvisioningState.LoggedOut, provisioning.loginState)
        // Neither failed answer may have applied anything, so the block list stays empty.
        assertTrue(CallBlockingHelper(settings).getBlockedListClean().isEmpty())
    }

    private companion object {
        const val XML = """<?xml version="1.0" encoding="UTF-8"?>
<cpc_mobile version="1.0">
  <block_list><block value="666" anonymous="true"/></block_list>
  <custom_sms_headers><item header="X-Tenant"/></custom_sms_headers>
</cpc_mobile>"""
    }
}
