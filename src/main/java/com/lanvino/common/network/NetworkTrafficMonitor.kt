/*
 * startLogging() records baseline byte totals for the app's uid and schedules logTraffic on one
 * daemon thread. Each run logs the difference from the baseline and then moves the baseline
 * forward. destroy() stops the thread.
 */
package com.lanvino.common.network

import android.net.TrafficStats
import android.os.Process
import com.lanvino.common.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Logs how many bytes the app has sent and received, once a minute while logging runs. */
class NetworkTrafficMonitor {

    private var executor: ScheduledExecutorService? = null
    private var lastRx = 0L
    private var lastTx = 0L

    @Synchronized
    fun startLogging() {
        // A second start while running is ignored, so the baseline is not reset.
        if (executor != null) return
        val uid = Process.myUid()
        lastRx = TrafficStats.getUidRxBytes(uid)
        lastTx = TrafficStats.getUidTxBytes(uid)
        // A daemon thread, so the logging never keeps the process alive.
        executor = Executors.newSingleThreadScheduledExecutor { Thread(it, TAG).apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({ logTraffic(uid) }, PERIOD_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES)
        }
    }

    private fun logTraffic(uid: Int) {
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        // When the platform cannot count per-uid traffic, nothing is logged and the baseline stays
        // as it was.
        if (rx == TrafficStats.UNSUPPORTED.toLong() || tx == TrafficStats.UNSUPPORTED.toLong()) {
            Log.d(TAG, "traffic statistics not supported")
            return
        }
        Log.d(TAG, "last $PERIOD_MINUTES min: received ${rx - lastRx} B, sent ${tx - lastTx} B (total $rx / $tx)")
        lastRx = rx
        lastTx = tx
    }

    @Synchronized
    fun destroy() {
        executor?.shutdownNow()
        executor = null
    }

    companion object {
        private const val TAG = "NetworkTrafficMonitor"
        private const val PERIOD_MINUTES = 1L
    }
}
