/*
 * Shutdown action that calls destroy() on a PowerCtrl.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.power.PowerCtrl

internal object PowerCtrlShutdown : (PowerCtrl) -> Unit {
    override fun invoke(it: PowerCtrl) = it.destroy()
}
