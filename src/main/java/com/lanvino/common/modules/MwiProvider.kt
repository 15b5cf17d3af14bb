/*
 * Builds Mwi from the graph's accounts and accountsRx, and registers no shutdown action for it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.mwi.Mwi

internal object MwiProvider : () -> Mwi {
    override fun invoke() = with(BriaGraph) {
        Mwi(
            accounts = accounts,
            accountsRx = accountsRx,
        )
    }
}
