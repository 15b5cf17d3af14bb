/*
 * Follows a push message end to end, ending in a wiped app. A local server stands in for the
 * provisioning refresh endpoint and always answers with a wipeData order. The test starts the
 * graph and messaging, then waits for the onboarding module to be built. It delivers a
 * "contentsAvailable" push straight to PushMessagingService, then waits until Robolectric's
 * ActivityManager shadow reports the user data as cleared. Finally it checks that exactly one
 * non-empty refresh request reached the server.
 */
package com.lanvino.common.controller.push_old

import android.app.ActivityManager
import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** A push that says new contents are there makes the app ask the provisioning server, which orders a wipe. */
@RunWith(RobolectricTestRunner::class)
class RemoteWipeTest {
    @Test
    fun aPushedWipeClearsTheAppsData() {
        val app = RuntimeEnvironment.getApplication()
        // The provisioning server: its refresh answer orders the wipe.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val asked = mutableListOf<String>()
        // Each request body is recorded, and every reply is the same answer with a wipeData entry
        // set to true.
        server.createContext("/refresh") { exchange ->
            asked += exchange.requestBody.readBytes().decodeToString()
            val answer = "<p:response xmlns:p=\"urn:provisioning\"><p:data name=\"wipeData\" value=\"true\"/></p:response>".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            BriaGraph.initialize(app)
            // The onboarding feature is turned on and the refresh URL is pointed at this server
            // before messaging starts.
            BriaGraph.settings.set(ESetting.FeatureOnboarding, true)
            BriaGraph.settings.set(ESetting.ProvisioningRefreshUrl, "http://127.0.0.1:${server.address.port}/refresh")
            Host.startMessaging(app)
            // The Kotlin lazy delegate behind onboardingModule is read by reflection. Calling the
            // property itself would build the module, but reading isInitialized() only waits until
            // something else has built it.
            val onboarding = BriaGraph::class.java.getDeclaredField("onboardingModule\$delegate").apply { isAccessible = true }
            AccountsKit.await("the onboarding module started") { (onboarding.get(BriaGraph) as Lazy<*>).isInitialized() }

            val push = RemoteMessage.Builder("sender@push").addData("cpc", "{\"event\":\"contentsAvailable\"}").build()
            // Robolectric builds and creates the service, and the push is handed directly to
            // onMessageReceived.
            Robolectric.buildService(PushMessagingService::class.java).create().get().onMessageReceived(push)
            val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
            // The shadow's isApplicationUserDataCleared flag is the observable sign that the wipe
            // ran.
            AccountsKit.await("the data wiped") { activityManager.isApplicationUserDataCleared }
            assertTrue(asked.single().isNotEmpty())
        } finally {
            // The finally block stops the server even when an await or assertion fails.
            server.stop(0)
        }
    }
}
