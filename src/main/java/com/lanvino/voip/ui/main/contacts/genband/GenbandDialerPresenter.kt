package com.lanvino.voip.ui.main.contacts.genband

import com.lanvino.voip.ui.main.dialer.DialerPresenter

/**
 * The dialer of Genband accounts: the call-mode screen can hand it the number to dial.
 */
class GenbandDialerPresenter : DialerPresenter() {

    /** Puts the number into the dialer; the screen shows it through NUMBER_CHANGED. */
    fun fireToRefreshNumberToDial(number: String) {
        setNumberToDial(number)
    }
}
