package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus

/**
 * The buddy list's sub-filter: every buddy, or only those whose presence shows them online.
 */
enum class BuddyAvailability {
    All,
    Online
}

/** Statuses that do not count as online for the Online filter. */
private val NOT_ONLINE = setOf(
    EPresenceStatus.Offline,
    EPresenceStatus.AppearOffline,
    EPresenceStatus.Unknown,
    EPresenceStatus.Blocked,
    EPresenceStatus.PendingAuthorization
)

/** True when the buddy passes this filter. */
@JvmName("acceptBuddy")
fun BuddyAvailability.accept(buddy: Buddy): Boolean = when (this) {
    BuddyAvailability.All -> true
    BuddyAvailability.Online -> buddy.presence?.status.let { it != null && it !in NOT_ONLINE }
}

fun accept(availability: BuddyAvailability, buddy: Buddy): Boolean = availability.accept(buddy)
