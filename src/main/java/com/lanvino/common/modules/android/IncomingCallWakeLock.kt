/*
 * Holds a single process-wide wake lock that turns the screen on for incoming calls. One monitor
 * guards it, so acquire and release from different threads do not interleave.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.os.PowerManager
import android.os.PowerManager.WakeLock

import com.lanvino.common.util.Log

object IncomingCallWakeLock {
    private val TAG = "IncomingCallWakeLock"

    private var mIncomingCallWakeLock: WakeLock? = null
    private val syncLock: Any = Any()

    /**
     * Acquires a screen-waking wake lock for at most 60 seconds, releasing a previous hold first.
     */
    fun turnProcessorUpToEleven(context: Context) {
        synchronized(syncLock) {
            if (mIncomingCallWakeLock == null) {
                // If the power service is unavailable, the method returns without acquiring
                // anything.
                val powerManager = (context.getSystemService(Context.POWER_SERVICE) as PowerManager?) ?: return
                mIncomingCallWakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    this.javaClass.name
                )
            }

            // Releasing first makes a repeated call restart the 60 second timeout instead of
            // adding a second hold on the reference-counted lock.
            if (mIncomingCallWakeLock!!.isHeld) {
                mIncomingCallWakeLock!!.release()
            }
            mIncomingCallWakeLock!!.acquire(60000)
        }
    }

    /**
     * Only logs when the lock was never created or is no longer held, for example after it timed
     * out.
     */
    fun releaseWakeLock() {
        synchronized(syncLock) {
            if (mIncomingCallWakeLock != null) {
                if (mIncomingCallWakeLock!!.isHeld) {
                    Log.d(TAG, "Releasing BriaApplication wakeLock")
                    mIncomingCallWakeLock!!.release()
                } else {
                    Log.d(TAG, "BriaApplication wakeLock is not held")
                }
            } else {
                Log.d(TAG, "BriaApplication wakeLock is null")
            }
        }
    }
}
