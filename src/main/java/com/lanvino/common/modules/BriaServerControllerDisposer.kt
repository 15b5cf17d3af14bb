/*
 * Disposes a lazily held WebApiController. Reading value first creates the controller if it has
 * not yet been initialized.
 */
package com.lanvino.common.modules

import com.lanvino.common.briaapi.WebApiController

internal object BriaServerControllerDisposer : (Lazy<WebApiController>) -> Unit {

    override fun invoke(briaServerController: Lazy<WebApiController>) =

        briaServerController.value.dispose()
}
