/*
 * Wraps a ScheduledExecutorService so that failures of tasks passed to execute are logged, while
 * every other method forwards unchanged to the wrapped service. Tasks given to submit, schedule,
 * invokeAll or invokeAny go straight to impl without the logging wrapper, so their failures
 * surface only through the returned futures. create builds the usual instance on a single-threaded
 * scheduled executor.
 */
package com.lanvino.common.threads

import com.lanvino.common.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Holds no state besides impl, and shutdown and termination queries act on impl directly, so any
 * other holder of impl shares its lifecycle.
 */
class SingleThreadScheduledAndLoggedExecutor(private val impl: ScheduledExecutorService) : ScheduledExecutorService {

    override fun execute(command: Runnable) {
        // Log any failure of the task before it reaches the executor thread
        impl.execute(Runnable {
            try {
                command.run()
            } catch (t: Throwable) {
                Log.e("SingleThreadScheduledAndLoggedExecutor", "Task failed", t)
                throw t
            }
        })
    }

    override fun awaitTermination(timeout: Long, unit: TimeUnit?): Boolean {
        return impl.awaitTermination(timeout, unit)
    }

    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>?): MutableList<Future<T>> {
        return impl.invokeAll(tasks)
    }

    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>?, timeout: Long, unit: TimeUnit?): MutableList<Future<T>> {
        return impl.invokeAll(tasks, timeout, unit)
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>?): T {
        return impl.invokeAny(tasks)
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>?, timeout: Long, unit: TimeUnit?): T {
        return impl.invokeAny(tasks, timeout, unit)
    }

    override fun isShutdown(): Boolean {
        return impl.isShutdown
    }

    override fun isTerminated(): Boolean {
        return impl.isTerminated
    }

    override fun schedule(command: Runnable?, delay: Long, unit: TimeUnit?): ScheduledFuture<*> {
        return impl.schedule(command, delay, unit)
    }

    override fun <V : Any?> schedule(callable: Callable<V>, delay: Long, unit: TimeUnit?): ScheduledFuture<V> {
        return impl.schedule(callable, delay, unit)
    }

    override fun scheduleAtFixedRate(command: Runnable?, initialDelay: Long, period: Long, unit: TimeUnit?): ScheduledFuture<*> {
        return impl.scheduleAtFixedRate(command, initialDelay, period, unit)
    }

    override fun scheduleWithFixedDelay(command: Runnable?, initialDelay: Long, delay: Long, unit: TimeUnit?): ScheduledFuture<*> {
        return impl.scheduleWithFixedDelay(command, initialDelay, delay, unit)
    }

    override fun shutdown() {
        impl.shutdown()
    }

    /**
     * Returns what impl had queued, so work queued through execute comes back as wrapped tasks,
     * not the original command objects.
     */
    override fun shutdownNow(): MutableList<Runnable?> {
        return impl.shutdownNow()
    }

    override fun submit(task: Runnable?): Future<*> {
        return impl.submit(task)
    }

    override fun <T : Any?> submit(task: Runnable?, result: T): Future<T> {
        return impl.submit(task, result)
    }

    override fun <T : Any?> submit(task: Callable<T>?): Future<T> {
        return impl.submit(task)
    }

    companion object {

        /**
         * With one worker thread, tasks run one at a time and never concurrently, and a delayed
         * task that falls due waits for the running task to finish.
         */
        fun create(): SingleThreadScheduledAndLoggedExecutor = SingleThreadScheduledAndLoggedExecutor(Executors.newSingleThreadScheduledExecutor())
    }
}
