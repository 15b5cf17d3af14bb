package com.lanvino.common.util.reactive

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's own Rx schedulers.
 */
object CustomSchedulers {

    private var lifecyclesExecutor: ExecutorService? = null
    private var lifecyclesScheduler: Scheduler? = null

    /**
     * One dedicated thread, so that component lifecycle events are seen in the order they happen.
     */
    @JvmStatic
    @Synchronized
    fun lifecycles(): Scheduler {
        lifecyclesScheduler?.let { return it }
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "Lifecycles").apply { isDaemon = true }
        }
        lifecyclesExecutor = executor
        return Schedulers.from(executor).also { lifecyclesScheduler = it }
    }

    /**
     * Stops the threads; a later call makes new ones.
     */
    @JvmStatic
    @Synchronized
    fun destroy() {
        lifecyclesExecutor?.shutdown()
        lifecyclesExecutor = null
        lifecyclesScheduler = null
    }
}
