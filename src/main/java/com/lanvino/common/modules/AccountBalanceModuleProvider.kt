package com.lanvino.common.modules

import com.lanvino.common.airtimesharing.AccountBalanceModule

/**
 * Produces [AccountBalanceModule]. No brand of this build sells airtime, so the graph holds no
 * balance module.
 */
internal object AccountBalanceModuleProvider : () -> AccountBalanceModule? {
    override fun invoke(): AccountBalanceModule? = null
}
