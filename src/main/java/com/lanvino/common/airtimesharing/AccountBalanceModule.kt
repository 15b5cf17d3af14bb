package com.lanvino.common.airtimesharing

/**
 * The balance of a prepaid (airtime sharing) account. No brand of this build sells airtime, so the
 * graph holds none (its accountBalanceModule is null).
 */
class AccountBalanceModule
