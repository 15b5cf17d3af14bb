/*
 * Periodically counts the connected wearable nodes through Google Play services and reports the
 * count to analytics. start schedules a poll one minute after the call and every ten minutes after
 * that, on the computation scheduler. Each poll connects, queries the nodes and disconnects.
 * shutdown disposes the schedule.
 */
package com.lanvino.common.modules.android

import android.app.Application

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.NodeApi
import com.google.android.gms.wearable.Wearable

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class SmartWatchDetector
    constructor(application: Application)
{
    // Built lazily on the first poll and reused. Each poll connects and disconnects it rather than
    // holding it open.
    private val googleApiClient: GoogleApiClient by lazy {
        GoogleApiClient.Builder(application)
                .addApi(Wearable.API)
                .build()
    }
    private var disposable: Disposable? = null

    companion object {
        private const val TAG = "SmartWatchDetector"
    }

    fun start()
    {
        disposable = Observable.interval(1, 10, TimeUnit.MINUTES, Schedulers.computation())
                .subscribe({
            // Blocks the computation thread for up to 10 seconds; a failed connect reports a count
            // of 0.
            val connectionResult: ConnectionResult = googleApiClient.blockingConnect(10, TimeUnit.SECONDS)
            if (!connectionResult.isSuccess) {
                Log.w(TAG, "Failed to connect to Google APIs. " + connectionResult.errorCode + " " + connectionResult.errorMessage)
                BIAnalytics.get().reportWearableCount(0)
            } else {
                try {
                    // A failed node query reports nothing for that poll, unlike a failed connect.
                    val nodes: NodeApi.GetConnectedNodesResult = Wearable.NodeApi.getConnectedNodes(googleApiClient).await(10, TimeUnit.SECONDS) as NodeApi.GetConnectedNodesResult
                    if (!nodes.status.isSuccess) {
                        Log.w(TAG, "Failed to getConnectedNodes. Status: " + nodes.status)
                    } else {
                        val s = nodes.nodes
                                .map { node -> node.id + ":" + node.displayName}
                                .joinToString()
                        Log.i(TAG, "Wearables found: " + nodes.nodes.size + " " + s)
                        BIAnalytics.get().reportWearableCount(nodes.nodes.size)
                    }
                } finally {
                    // Disconnecting in finally leaves the client ready for the next poll's
                    // blockingConnect even when the query throws.
                    googleApiClient.disconnect()
                }
            }
        }, { throwable ->
            Log.w(TAG, "Smart watch detection failed: $throwable")
        })
    }

    fun shutdown()
    {
        disposable?.dispose()
    }
}
