/*
 * Account filter that lets through only SIP accounts that are not temporary; any other type, or a
 * temporary SIP account, fails.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.settings.branding.EAccountType

internal object SipAccountFilter: IAccountsFilter {
    override fun pass(account: Account): Boolean {
        return account.type == EAccountType.Sip && !account.isTemporary
    }
}
