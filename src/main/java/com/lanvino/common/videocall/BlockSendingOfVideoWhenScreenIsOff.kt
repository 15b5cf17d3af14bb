package com.lanvino.common.videocall

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * Stops sending the camera of the active call while the screen is off, and sends it again when the
 * screen comes back on, if capture was stopped here.
 */
class BlockSendingOfVideoWhenScreenIsOff(private val application: Application) {

    private var stoppedHere = false
    private var stoppedCallId: Any? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val callsApi = BriaGraph.phoneCtrl.callsApi
            val active = callsApi.activeCall ?: return
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> if (active.isSendingVideo) {
                    Log.d(TAG, "Screen off, stopping capture of call ${active.callId}")
                    callsApi.stopCapture()
                    stoppedHere = true
                    stoppedCallId = active.callId
                }
                Intent.ACTION_SCREEN_ON -> if (stoppedHere && stoppedCallId == active.callId) {
                    Log.d(TAG, "Screen on, restarting capture of call ${active.callId}")
                    callsApi.startCapture()
                    stoppedHere = false
                }
            }
        }
    }

    /** Starts following the screen; NoncriticalComponentsInitializer calls it once at start-up. */
    fun start() {
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        application.registerReceiver(receiver, filter)
    }

    fun shutdown() {
        application.unregisterReceiver(receiver)
    }

    companion object {
        private const val TAG = "BlockSendingOfVideo"
    }
}
