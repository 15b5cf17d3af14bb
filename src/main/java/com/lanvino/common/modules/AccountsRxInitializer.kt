/*
 * Creates an AccountsRx that wraps the accounts object held by BriaGraph.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.AccountsRx

internal object AccountsRxInitializer : () -> AccountsRx {

    override fun invoke(): AccountsRx =

        AccountsRx(BriaGraph.accounts)
}
