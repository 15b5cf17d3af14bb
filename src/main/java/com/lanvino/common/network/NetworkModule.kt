/*
 * Tracks which kind of network the device is on and notifies observers when that kind changes.
 * init() registers a receiver for connectivity broadcasts that calls update(), which recomputes
 * connectionType and compares it with lastType, the only state kept between broadcasts. Observers
 * get onNetworkDisconnected when the type becomes NONE, otherwise onNetworkConnected with the type
 * and the cellular technology. destroy() unregisters, after which init() may register again.
 */
package com.lanvino.common.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Follows the device's connectivity and tells observers when the active network comes or goes.
 * init() starts listening; destroy() stops.
 */
class NetworkModule(private val context: Context, private val settings: Settings) : IObservable<INetworkObserver> {

    private val observers = SyncObservableDelegate<INetworkObserver>()

    /**
     * Written by init() and by update(), which can run on different threads; Volatile makes each
     * write visible to later reads elsewhere.
     */
    @Volatile
    private var lastType: ENetworkType? = null
    /**
     * While this is set, init() returns early, so at most one receiver is registered at a time.
     */
    private var receiver: BroadcastReceiver? = null

    private val connectivityManager: ConnectivityManager?
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * A network that exists but is not connected counts as none.
     */
    private val activeNetwork: NetworkInfo?
        @Suppress("DEPRECATION")
        get() = connectivityManager?.activeNetworkInfo?.takeIf { it.isConnected }

    /** The type of the connected network, NONE when offline. */
    val connectionType: ENetworkType
        @Suppress("DEPRECATION")
        get() = when (activeNetwork?.type) {
            // Any type other than Wi-Fi and Ethernet, including ones that are not cellular, is
            // reported as MOBILE.
            null -> ENetworkType.NONE
            ConnectivityManager.TYPE_WIFI -> ENetworkType.WIFI
            ConnectivityManager.TYPE_ETHERNET -> ENetworkType.ETHERNET
            else -> ENetworkType.MOBILE
        }

    val isWifiConnected: Boolean
        get() = connectionType == ENetworkType.WIFI

    /** The cellular technology while on mobile data, else eNone. */
    val cellModeType: EMobileType
        @Suppress("DEPRECATION")
        get() {
            val info = activeNetwork ?: return EMobileType.eNone
            if (connectionType != ENetworkType.MOBILE) return EMobileType.eNone
            // Unlisted or unknown subtypes give eNone; NR is grouped with LTE as e4G.
            return when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_UMTS -> EMobileType.e3G
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA -> EMobileType.e3_5G
                TelephonyManager.NETWORK_TYPE_HSPAP -> EMobileType.e3_75G
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR -> EMobileType.e4G
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT -> EMobileType.eCdma
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> EMobileType.eEvDo0
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B -> EMobileType.eEvDoA
                else -> EMobileType.eNone
            }
        }

    @Synchronized
    fun init() {
        if (receiver != null) return
        // Seeded before registering, so a first broadcast that reports the state already seen at
        // init notifies nobody.
        lastType = connectionType
        Log.d(TAG, "init - $lastType")
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = update()
        }
        @Suppress("DEPRECATION")
        context.registerReceiver(r, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        receiver = r
    }

    /** Reads the connectivity again and tells observers when it changed. */
    fun update() {
        val type = connectionType
        val previous = lastType
        lastType = type
        // Only a change of type is reported: moving from one Wi-Fi network to another stays
        // silent, while WIFI to ETHERNET is announced as a new connection.
        if (type == previous) return
        Log.d(TAG, "update - $previous -> $type")
        if (type == ENetworkType.NONE) {
            observers.notifyObservers { it.onNetworkDisconnected() }
        } else {
            val mobile = cellModeType
            observers.notifyObservers { it.onNetworkConnected(type, mobile) }
        }
    }

    override fun attachWeakObserver(observer: INetworkObserver) = observers.attachWeakObserver(observer)

    override fun detachObserver(observer: INetworkObserver) = observers.detachObserver(observer)

    @Synchronized
    fun destroy() {
        receiver?.let {
            // Unregistering a receiver the context does not know throws IllegalArgumentException;
            // it is only logged, and receiver is cleared either way.
            try {
                context.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "destroy - receiver was not registered")
            }
        }
        receiver = null
    }

    companion object {
        private const val TAG = "NetworkModule"
    }
}
