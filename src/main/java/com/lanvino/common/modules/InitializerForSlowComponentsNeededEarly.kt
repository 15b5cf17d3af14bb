package com.lanvino.common.modules

import android.os.Process
import kotlin.concurrent.thread

/**
 * Builds, on a thread of its own, the graph members that the first screen reads and that are slow
 * to create, so the UI thread finds them ready. BriaApplication calls it once BriaGraph has the
 * application.
 */
object InitializerForSlowComponentsNeededEarly {

    private const val TAG = "InitializerForSlowComponentsNeededEarly"

    @JvmStatic
    fun initialize() {
        // A daemon, so it never holds up process exit.
        thread(start = true, isDaemon = true, name = TAG) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
            BriaGraph.settings
            BriaGraph.rxSettings
            BriaGraph.guiVisibilityStore
            BriaGraph.coloring
            BriaGraph.abstractCustomizerFactory
            BriaGraph.presenterManager
        }
    }
}
