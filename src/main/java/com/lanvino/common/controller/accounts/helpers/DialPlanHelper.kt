package com.lanvino.common.controller.accounts.helpers

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

/** Applies an account's dial plan to a number before it is dialled or messaged. */
object DialPlanHelper {

    /** The number as the account's ProvisioningDialPlan turns it; unchanged without a matching rule. */
    @JvmStatic
    fun applyDialPlan(number: String, account: Account): String {
        val plan = account.getStr(EAccountSetting.ProvisioningDialPlan)
        if (plan.isBlank()) {
            return number
        }
        val applied = ProvisioningDialPlan(plan).apply(number)
        return if (applied.hasValue) applied.value.number else number
    }
}
