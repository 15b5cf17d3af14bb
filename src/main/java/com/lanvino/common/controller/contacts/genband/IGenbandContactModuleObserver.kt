package com.lanvino.common.controller.contacts.genband

/**
 * Told when the Genband friend list, a friend's presence or the directory search results change.
 */
interface IGenbandContactModuleObserver {
    fun onFriendListUpdated()

    fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?)

    fun onDirectoryContactListUpdated()
}
