package com.lanvino.common.modules

import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.javashims.JavaSupplier

/**
 * Each call builds a new VideoController and returns it after handing it to registerForShutdown.
 */
internal object VideoControllerProvider : () -> VideoController {
    override operator fun invoke(): VideoController = BriaGraph.run {
        // Camera parts go in as suppliers, so each is read only when get() is called, not here.
        registerForShutdown(
            VideoController(
                application, settings, accounts, networkModule,
                JavaSupplier { cameraInitializer }, JavaSupplier { cameraDevicesRegistry }, JavaSupplier { appCamera }
            )
        ) {
            it.shutdown()
        }
    }
}
