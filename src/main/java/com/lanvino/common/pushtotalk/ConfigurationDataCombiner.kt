/*
 * Merges six latest RxJava stream values into one PttConversations.ConfigurationData. Each generic
 * argument is cast to its concrete type, and the account list is filtered to SIP and XMPP
 * accounts. All casts are unchecked, so a wrong value in any slot throws ClassCastException when
 * apply runs.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.SipStackManager

import io.reactivex.functions.Function6

class ConfigurationDataCombiner<T1, T2, T3, T4, T5, T6, R> : Function6<T1, T2, T3, T4, T5, T6, R> {
    /**
     * The constructor takes the arguments in a different order from apply's parameters: accounts
     * moves from third to fifth place, after network type and channels.
     */
    override fun apply(
        sipStackManager: T1,
        userTransactionActive: T2,
        accounts: T3,
        networkType: T4,
        channels: T5,
        enabled: T6
    ): R =
        PttConversations.ConfigurationData(
            sipStackManager as SipStackManager,
            userTransactionActive as Boolean,
            networkType as Int,
            channels as List<PttChannel>,
            // only SIP and XMPP accounts are relevant for push-to-talk
            (accounts as List<Account>)
                .filter { account -> setOf(EAccountType.Sip, EAccountType.Xmpp).contains(account.type) },
            enabled as Boolean,
        ) as R
}
