package com.lanvino.common.controller.collaboration.rx.impl

/**
 * The participants of the live conference as the conference server reports them. This build
 * reaches no conference server (see CollaborationController), so no participant list, and with it
 * no moderator role, ever arrives for the current user.
 */
object ParticipantManager {

    @Volatile
    private var currentUserModerator = false

    @JvmStatic
    fun isCurrentUserModerator(): Boolean = currentUserModerator
}
