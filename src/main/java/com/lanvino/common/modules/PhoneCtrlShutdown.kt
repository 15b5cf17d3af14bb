package com.lanvino.common.modules

import com.lanvino.common.controller.phone.PhoneController

internal object PhoneCtrlShutdown : (PhoneController) -> Unit {
    /**
     * Stops the phone controller at graph shutdown: it leaves the SIP stack and the telecom framework.
     */
    override fun invoke(it: PhoneController) = it.destroy()
}
