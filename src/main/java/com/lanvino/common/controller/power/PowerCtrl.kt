package com.lanvino.common.controller.power

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log

/**
 * Keeps Wi-Fi awake while the screen is off when the user asks for it (ESetting.WifiLock), so that
 * calls can still come in. With provisioning on, only while the user is logged in.
 */
class PowerCtrl(
    private val context: Context,
    private val stringsWrapper: ISettingsReader<ESetting>,
    private val provisioningFacade: IProvisioning
) {

    private var wifiLock: WifiManager.WifiLock? = null
    private var started = false

    @Synchronized
    fun ensureStarted() {
        if (!started) {
            started = true
            Log.d(TAG, "started")
        }
        update()
    }

    /** Takes or releases the Wi-Fi lock as the settings and login now say. */
    @SuppressLint("WakelockTimeout")
    @Synchronized
    fun update() {
        val wanted = stringsWrapper.getBool(ESetting.WifiLock) &&
                (!stringsWrapper.getBool(ESetting.FeatureProvisioning) || provisioningFacade.loginState == EProvisioningState.LoggedIn)
        val held = wifiLock?.isHeld == true
        if (wanted && !held) {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
            @Suppress("DEPRECATION")
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG).also {
                it.setReferenceCounted(false)
                it.acquire()
            }
            Log.d(TAG, "Wi-Fi lock taken")
        } else if (!wanted && held) {
            release()
        }
    }

    private fun release() {
        wifiLock?.let { if (it.isHeld) it.release() }
        wifiLock = null
        Log.d(TAG, "Wi-Fi lock released")
    }

    @Synchronized
    fun destroy() {
        release()
        started = false
    }

    companion object {
        private const val TAG = "PowerCtrl"
    }
}
