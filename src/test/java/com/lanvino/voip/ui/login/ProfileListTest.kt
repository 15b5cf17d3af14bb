/*
 * Serves a login endpoint on a local port, stores two profiles that point at it, and uses the
 * login screen's profile list to delete one profile and log in with the other. The server records
 * each request body and answers 401, so the test checks what the app sent, not whether the login
 * succeeded. The try/finally stops the server whatever the outcome.
 */
package com.lanvino.voip.ui.login

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.multiprofile.MultiProfileRepository
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The login screen opens the stored profiles; one is deleted and another one logs in, to a
 * provisioning server on this machine (a start of its own).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class ProfileListTest {
    @Test
    fun theProfileListDeletesAProfileAndLogsInWithAnother() {
        // A copy-on-write list, because the server's handler thread appends while the test thread
        // reads it in await.
        val forms = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port; the profiles read it back from server.address
        // after start.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/login") { ex ->
                forms += ex.requestBody.readBytes().toString(Charsets.UTF_8)
                // A length of -1 sends the 401 with no body; only the recorded form matters.
                ex.sendResponseHeaders(401, -1)
                ex.close()
            }
            start()
        }
        try {
            Host.passFirstRun(EBillingItem.SubscriptionLicenseAnnual)
            BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
            BriaGraph.settings.set(ESetting.FeatureStoredProfiles, true)
            // The profiles that earlier logins stored.
            val profiles = MultiProfileRepository(BriaGraph.settings)
            // keepPassword is set so that the stored password is the one sent when the profile
            // logs in.
            for (user in listOf("alice", "bob")) profiles.storeProfile(ProfileInfo().apply {
                serverUrl = "http://127.0.0.1:${server.address.port}/login"; username = user; password = "$user-pw"; keepPassword = true
            })
            Host.runService()
            val login = Host.launch().second.get()
            val differentAccount = login.findViewById<View>(R.id.login_different_account)
            Host.await("the profiles button") { differentAccount.isShown }
            differentAccount.performClick()

            // The latest dialog is the profile list that the different-account button opened.
            val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.profile_list_screen_recycler_view)
            // Looks only among the RecyclerView's current children, so a row counts as present
            // once it is laid out with that name.
            fun row(user: String) = (0 until list.childCount).map { list.getChildAt(it) }
                    .firstOrNull { it.findViewById<TextView>(R.id.profile_screen_list_item_name).text == user }
            Host.await("the profiles") { row("alice") != null && row("bob") != null }
            // The arrow reveals the row's delete control, which is then clicked.
            row("alice")!!.findViewById<View>(R.id.profile_screen_list_item_arrow_more).performClick()
            row("alice")!!.findViewById<View>(R.id.profile_screen_list_item_delete).performClick()
            Host.await("alice's profile gone") { row("alice") == null }
            // Reading the repository shows that the deletion reached storage, not only the list.
            assertEquals(listOf("bob"), profiles.getAll().map { it.username })

            row("bob")!!.performClick()
            // Login uses the remaining profile's stored URL, and its form body must hold both its
            // username and its kept password.
            Host.await("bob's login") { forms.any { "username=bob" in it && "password=bob-pw" in it } }
        } finally {
            server.stop(0)
        }
    }
}
