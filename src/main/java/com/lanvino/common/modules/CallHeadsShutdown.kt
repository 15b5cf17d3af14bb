/*
 * Shutdown callback that calls shutdown() on the given CallHeadController.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.callhead.CallHeadController

internal object CallHeadsShutdown : (CallHeadController) -> Unit {

    override fun invoke(callHeads: CallHeadController) =

        callHeads.shutdown()
}
