package com.lanvino.common.modules

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.javashims.JavaSupplier

/**
 * Produces [Accounts]. The SDK phone comes from ControllerAndSipStackInitializer, which creates it
 * before the accounts.
 */
internal object AccountsProvider : () -> Accounts {
    override fun invoke(): Accounts = with(BriaGraph) {
        Accounts(
            application,
            ControllerAndSipStackInitializer.sipPhoneAndroid,
            settings,
            networkModule,
            brandedStrings,
            xmppRosterEventAggregator,
            xmppVCardEventAggregator,
            JavaSupplier { imData },
        )
    }
}
