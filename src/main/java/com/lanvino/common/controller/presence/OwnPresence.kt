package com.lanvino.common.controller.presence

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus

/**
 * The user's own presence: the chosen status and the custom note typed for it.
 */
data class OwnPresence(val status: EPresenceStatus, val realPresenceNote: String) {

    /** Offline and appear-offline both mean others see the user offline. */
    val isStatusOffline: Boolean
        get() = status == EPresenceStatus.Offline || status == EPresenceStatus.AppearOffline
}
