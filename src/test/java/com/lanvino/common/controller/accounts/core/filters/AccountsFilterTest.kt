/*
 * Checks the named account filters against four accounts. The four are an enabled SIP account with
 * IM presence, a disabled SIP account, a SIP account with push notifications whose empty password
 * makes registration fail, and an XMPP account. The test waits until every registration has
 * settled, then compares each filter's result, in creation order, with the accounts it should
 * pick.
 */
package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.accounts.core.AccountsKit.await
import com.lanvino.common.controller.accounts.core.AccountsKit.create
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The named filters that callers pick their accounts with. */
@RunWith(RobolectricTestRunner::class)
class AccountsFilterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)
    private val accounts = AccountsKit.accounts(app, settings)

    @After
    fun tearDown() = settings.destroy()

    @Test
    fun namedFiltersPickTheAccountsAskedFor() {
        val sip = create(accounts, settings, EAccountType.Sip, "cy", "secret", EAccountSetting.IsIMPresence to true)
        val off = create(accounts, settings, EAccountType.Sip, "dee", "secret", EAccountSetting.Enabled to false)
        // An empty password is refused by the server.
        val push = create(accounts, settings, EAccountType.Sip, "eve", "", EAccountSetting.UsePushNotifications to true)
        val xmpp = create(accounts, settings, EAccountType.Xmpp, "cy", "secret")
        // The test waits for the push account to fail, so the push filters read a final state.
        await("registrations settled") { sip.isActive && xmpp.isActive && push.state == ERegistrationState.RegistrationFailed }

        fun pick(filter: IAccountsFilter) = accounts.getAccounts(filter)
        // The failed push account is enabled and is listed here, but the disabled account is not.
        assertEquals(listOf(sip, push), pick(AccountsFilter.ENABLED_SIP))
        // Only registered SIP accounts are active, so the failed push account drops out.
        assertEquals(listOf(sip), pick(AccountsFilter.ACTIVE_SIP))
        assertEquals(listOf(xmpp), pick(AccountsFilter.ACTIVE_XMPP))
        // The SIP account counts for IM because IsIMPresence is set on it.
        assertEquals(listOf(sip, xmpp), pick(AccountsFilter.ACTIVE_IM))
        assertEquals(listOf(sip), pick(AccountsFilter.ACTIVE_SMS))
        assertEquals(listOf(push), pick(AccountsFilter.SIP_FAILED_PUSH))
        assertEquals(emptyList<Any>(), pick(AccountsFilter.SIP_ACTIVE_PUSH))
        // User and domain are matched without case and without the port.
        assertEquals(listOf(sip), pick(AccountsFilter.USER_AT_DOMAIN("Cy@Example.COM:5060", EAccountType.Sip)))
        // The plain filter skips disabled accounts, while the ALL_ variant below includes them.
        assertEquals(emptyList<Any>(), pick(AccountsFilter.USER_AT_DOMAIN("dee@example.com", EAccountType.Sip)))
        assertEquals(listOf(off), pick(AccountsFilter.ALL_USER_AT_DOMAIN("dee@example.com", EAccountType.Sip)))
        // The domain filter matches all four accounts of both types, again ignoring case and port.
        assertEquals(4, pick(AccountsFilter.DOMAIN("EXAMPLE.com:5222")).size)
        assertEquals(listOf(sip), pick(AccountsFilter.FROM_SDK_SIP_ACCOUNT(sip.sdkSipAccount)))
        assertEquals(listOf(xmpp), pick(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmpp.sdkXmppAccount)))
        // The primary account is the enabled, registered SIP account that was created first.
        assertSame(sip, accounts.primaryAccount)
    }
}
