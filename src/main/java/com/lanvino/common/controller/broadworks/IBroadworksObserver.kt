package com.lanvino.common.controller.broadworks

/** Told when the BroadWorks enterprise directory has been loaded again. */
interface IBroadworksObserver {
    fun onBWContactListUpdated()
}
