package com.lanvino.common.controller.presence

/** Told when the number of pending buddy requests changes. */
interface IBuddyRequestNumberObserver {
    fun onBuddyRequestNumberChanged(oldNumber: Int, newNumber: Int)
}
