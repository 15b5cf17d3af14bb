package com.lanvino.common.modules

import com.lanvino.common.controller.video.VideoController

/**
 * Each call builds a new VideoController and returns it after handing it to registerForShutdown.
 */
internal object VideoControllerProvider : () -> VideoController {
    override operator fun invoke(): VideoController = BriaGraph.run {
        // Camera parts go in as suppliers, so each is read only when get() is called, not here.
        // The SDK stand-in has no camera engine, so each supplies null.
        registerForShutdown(
            VideoController(
                application, settings, accounts, networkModule,
                JavaSupplierAdapter { null }, JavaSupplierAdapter { null }, JavaSupplierAdapter { null }
            )
        ) {
            it.shutdown()
        }
    }
}
