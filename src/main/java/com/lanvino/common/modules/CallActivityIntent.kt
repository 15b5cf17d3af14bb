package com.lanvino.common.modules

/**
 * Actions are matched as exact strings, so changing this value breaks existing matches.
 */
object CallActivityIntent {
    /**
     * Active call from notification is selected.
     */
    const val INTENT_ACTION_ACTIVE_CALL = "com.lanvino.voip.action.ACTIVE_CALL"
}
