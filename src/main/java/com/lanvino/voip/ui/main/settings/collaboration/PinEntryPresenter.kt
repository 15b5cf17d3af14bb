/*
 * Hands the PIN typed on the entry screen to the collaboration controller's PIN authentication.
 */
package com.lanvino.voip.ui.main.settings.collaboration

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter

class PinEntryPresenter : AbstractPresenter() {

    fun sendPin(pin: String) = BriaGraph.collaborationController.sendPinAuthentication(pin)
}
