/*
 * Tests of account registration over Accounts instances built by AccountsKit. Each test gets its
 * own Settings, which are destroyed after it. The first test records every state change through an
 * observer and checks the exact order. It then builds a second Accounts over the same Settings to
 * check what is read back from storage. The second test changes passwords and checks the failed
 * state and the error each channel reports.
 */
package com.lanvino.common.controller.accounts.core

import android.os.Looper
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountsKit.await
import com.lanvino.common.controller.accounts.core.AccountsKit.create
import com.lanvino.common.controller.accounts.core.AccountsKit.update
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Accounts register over their channels while enabled and report the channel's state and error. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)
    private val accounts = AccountsKit.accounts(app, settings)

    @After
    fun tearDown() = settings.destroy()

    @Test
    fun enabledSipAndXmppAccountsRegisterAndADisabledOneUnregisters() {
        // State callbacks arrive from registration threads, so the list must tolerate concurrent
        // appends.
        val seen = CopyOnWriteArrayList<String>()
        accounts.attachStateObserver(object : IAccountsStateObserver {
            // Each entry is the account type and the state, for example "Sip Registered".
            override fun onStateChanged(account: Account, state: ERegistrationState) { seen += "${account.type} $state" }
            override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId,
                                               state: IRegistrationChannelState) {}
        })
        // The account is created disabled, so the enableAccount call is what starts its
        // registration.
        val sip = create(accounts, settings, EAccountType.Sip, "ann", "secret", EAccountSetting.Enabled to false)
        val xmpp = create(accounts, settings, EAccountType.Xmpp, "ann", "secret", EAccountSetting.Enabled to false)
        accounts.enableAccount(sip)
        accounts.enableAccount(xmpp)
        await("both registered") { sip.isActive && xmpp.isActive }
        assertNotNull(sip.sdkSipAccount)
        assertTrue(xmpp.canPerformXmppOperations())

        // Disabling goes through the same update path as any setting change.
        update(accounts, sip, EAccountSetting.Enabled to false)
        await("SIP unregistered") { sip.state == ERegistrationState.Unregistered }
        // Unregistering the SIP account leaves the XMPP account registered.
        assertEquals(ERegistrationState.Registered, xmpp.state)
        // The whole sequence must match exactly, with no repeated or missing states.
        assertEquals(listOf("Sip Registering", "Sip Registered", "Sip Unregistering", "Sip Unregistered"),
                seen.filter { it.startsWith("Sip") })
        assertEquals(listOf("Xmpp Registering", "Xmpp Registered"), seen.filter { it.startsWith("Xmpp") })

        // At the next start the stored accounts are read back and only the enabled one registers.
        val restarted = AccountsKit.accounts(app, settings)
        // The test runs the tasks queued on the main looper before polling.
        shadowOf(Looper.getMainLooper()).idle()
        await("stored XMPP account registered") { restarted.getAccount(xmpp.id)!!.isActive }
        // The account that was disabled before the restart is not registered.
        assertEquals(ERegistrationState.Unregistered, restarted.getAccount(sip.id)!!.state)
    }

    @Test
    fun aWrongPasswordEndsInTheErrorTheChannelReports() {
        // These accounts are created without an Enabled value, and they register without any
        // enableAccount call.
        val sip = create(accounts, settings, EAccountType.Sip, "bea", "secret")
        val xmpp = create(accounts, settings, EAccountType.Xmpp, "bea", "secret")
        await("both registered") { sip.isActive && xmpp.isActive }

        update(accounts, sip, EAccountSetting.Password to "wrong")
        update(accounts, xmpp, EAccountSetting.Password to "wrong")
        // SIP reports code 403 with the description "Forbidden". XMPP reports its own code and a
        // localized message.
        await("both refused") { sip.error?.code == 403 && xmpp.error?.code == 16 }
        assertEquals(ERegistrationState.RegistrationFailed, sip.state)
        assertEquals("Forbidden", sip.error!!.description)
        assertEquals(ERegistrationState.RegistrationFailed, xmpp.state)
        assertEquals(app.getString(R.string.msgFailedToAuthenticate), xmpp.error!!.description)
        // A single failure is recorded once in allErrors, with no duplicate.
        assertEquals(listOf(xmpp.error), xmpp.allErrors)

        // Putting the right password back registers again and clears the error.
        update(accounts, sip, EAccountSetting.Password to "secret")
        await("SIP registered again") { sip.isActive && sip.error == null }
    }
}
