/*
 * Checks that SIP and XMPP accounts react to losing and regaining the data network, with that
 * network change fed in through Host.network. Both accounts are created and registered first.
 * Passing null must drive both to RegistrationFailed, with the no-data-network message on the XMPP
 * account. Passing back the saved network info must make both active again.
 */
package com.lanvino.common.network

import android.net.ConnectivityManager
import android.os.Looper
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** When the data network goes the accounts fail for want of it, and register again when it is back. */
@RunWith(RobolectricTestRunner::class)
class NetworkChangesTest {
    /**
     * Every poll idles the main looper before testing the condition, so callbacks posted there get
     * to run.
     */
    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun accountsFailWhileTheNetworkIsDownAndRegisterWhenItComesBack() {
        val app = RuntimeEnvironment.getApplication()
        Host.startMessaging(app)
        BriaGraph.networkModule.init()
        val sip = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Sip, "sid", "secret")
        val xmpp = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "sid", "secret")
        await("both registered") { sip.isActive && xmpp.isActive }

        // The current network info is saved before it is cleared, so the exact same value can be
        // restored below.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        Host.network(null)
        await("both dropped") { sip.state == ERegistrationState.RegistrationFailed && xmpp.state == ERegistrationState.RegistrationFailed }
        // The XMPP error description must be the tNoDataNetworkAvailable string.
        assertEquals(app.getString(R.string.tNoDataNetworkAvailable), xmpp.error!!.description)

        Host.network(network)
        await("both registered again") { sip.isActive && xmpp.isActive }
    }
}
