/*
 * Handles errors that RxJava could not deliver to any subscriber, deciding per exception type
 * whether to drop it or rethrow it through the thread's handler. A wrapping UndeliverableException
 * is first replaced by its cause, and every error is logged before classification.
 */
package com.lanvino.common.rx

import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeoutException

internal object DefaultExceptionConsumer: Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // Only one level is unwrapped, so an UndeliverableException nested inside another one is
        // classified by its own type.
        var e: Throwable? = error
        if (e is UndeliverableException) {
            e = e.cause
        }
        Log.w(TAG, "Undeliverable error received from Rx, not sure what to do", e)
        // Network, interrupt and timeout errors end here after being logged, with no CrashInDebug
        // and no handler call.
        when {
            // Ignored exceptions
            e is IOException || e is SocketException ->
                return
            e is InterruptedException -> {
                return
            }
            e is TimeoutException -> {
                return
            }
            e is NullPointerException || e is IllegalArgumentException -> {
                CrashInDebug.with(TAG, e)
                // Programming errors go to the current thread's uncaught exception handler;
                // without a handler of its own, the thread falls back to its thread group.
                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
                return
            }
            e is IllegalStateException -> {
                CrashInDebug.with(TAG, e)
                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
                return
            }
            // Collaboration errors reach CrashInDebug only, so in release builds they are just
            // logged.
            e is CollabConferenceFailure || e is CollabConferenceException || e is CollabAccountException -> {
                CrashInDebug.with(TAG, e) // not passed on to the uncaught exception handler
                return
            }
        }


        // Any type not matched above is treated like the programming errors: CrashInDebug first,
        // then the uncaught handler.
        CrashInDebug.with(TAG, e)
        Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
    }

    private const val TAG = "RxJavaDefaultExceptionHandler"
}
