/*
 * Maps the mute dialog's choices onto the shared PTT mute controller: fixed mutes of 5, 10 or 15
 * minutes, or a mute that lasts until turned off.
 */
package com.lanvino.voip.ui.ptt

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter

class PttMuteChoicesPresenter : AbstractPresenter() {
    private val pttMute
        get() = BriaGraph.pttMute

    fun mute5() = pttMute.muteForNMinutes(5)

    fun mute10() = pttMute.muteForNMinutes(10)

    fun mute15() = pttMute.muteForNMinutes(15)

    fun muteUntilITurnBackOn() = pttMute.muteUntilTurnedBackOn()
}
