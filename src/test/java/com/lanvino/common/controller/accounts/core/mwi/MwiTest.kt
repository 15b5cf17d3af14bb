/*
 * Checks the new voicemail count that Mwi sums over accounts. Only enabled SIP accounts that have
 * a voicemail number contribute. The test first checks the sum directly, then subscribes to the
 * observable and changes settings. When no exact counts are left, the account's waiting flag
 * decides between Some and None.
 */
package com.lanvino.common.controller.accounts.core.mwi

import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.accounts.core.AccountsKit.await
import com.lanvino.common.controller.accounts.core.AccountsKit.create
import com.lanvino.common.controller.accounts.core.AccountsKit.update
import com.lanvino.common.controller.accounts.core.mwi.Mwi.MessageCount
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.AccountsRx
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The voicemail waiting count over the enabled SIP accounts. */
@RunWith(RobolectricTestRunner::class)
class MwiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(app)
    private val accounts = AccountsKit.accounts(app, settings)

    @After
    fun tearDown() = settings.destroy()

    @Test
    fun exactCountsOfEnabledSipAccountsWithAVoicemailNumberAreSummed() {
        // As MwiProvider builds it.
        val mwi = Mwi(accounts, AccountsRx(accounts))
        // Each account made by this helper has a voicemail number, and the extra values are
        // applied after it.
        fun sip(user: String, vararg values: Pair<EAccountSetting, Any>) =
                create(accounts, settings, EAccountType.Sip, user, "secret", EAccountSetting.VMNumber to "*97", *values)
        val fay = sip("fay", EAccountSetting.NewVMCount to 2)
        val gus = sip("gus", EAccountSetting.NewVMCount to 3, EAccountSetting.MwiWaitingMsg to "yes")
        // Disabled, so its 4 is not counted.
        sip("hal", EAccountSetting.NewVMCount to 4, EAccountSetting.Enabled to false)
        // Without a voicemail number, its 7 is not counted.
        create(accounts, settings, EAccountType.Sip, "ian", "secret", EAccountSetting.NewVMCount to 7)
        // An XMPP account is not counted, even with a voicemail number.
        create(accounts, settings, EAccountType.Xmpp, "fay", "secret", EAccountSetting.VMNumber to "*97",
                EAccountSetting.NewVMCount to 9)
        // Only the first two accounts count: 2 + 3 = 5.
        assertEquals(MessageCount.Exactly(5), mwi.getTotalCountOfNewMessages())

        // test() subscribes a TestObserver that records every emitted total.
        val totals = mwi.getTotalCountOfNewMessagesObservableWithInitialValue().test()
        // The initial value is emitted at subscription, before any change.
        assertEquals(MessageCount.Exactly(5), totals.values().first())
        // Without exact counts, an account's waiting flag still tells that messages wait.
        update(accounts, fay, EAccountSetting.NewVMCount to 0)
        update(accounts, gus, EAccountSetting.NewVMCount to 0)
        // The recount happens after the update, so the test polls the last emitted value.
        await("recount to Some") { totals.values().last() == MessageCount.Some }
        update(accounts, gus, EAccountSetting.MwiWaitingMsg to "no")
        await("recount to None") { totals.values().last() == MessageCount.None }
        // The subscription is disposed so it does not outlive the test.
        totals.dispose()
    }
}
