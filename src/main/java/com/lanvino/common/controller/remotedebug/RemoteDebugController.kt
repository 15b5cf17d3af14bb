package com.lanvino.common.controller.remotedebug

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI

/**
 * Remote debugging: a help desk looks at the app's logs through the server that
 * ESetting.RemoteDebugUrl names. The brand must offer it (FeatureRemoteDebug). While it is
 * enabled the controller stays connected to that server and tells its observers how the
 * connection stands.
 */
class RemoteDebugController(private val settings: Settings) {

    private val observers = SyncObservableDelegate<IRemoteDebugCtrlObserver>()

    private var client: WebSocketClient? = null

    // Settings hold their observers weakly.
    private val settingsObserver = ISettingsObserver { update() }

    val observable: IObservable<IRemoteDebugCtrlObserver>
        get() = observers

    init {
        settings.attachWeakObserver(settingsObserver, setOf(ESetting.FeatureRemoteDebug, ESetting.RemoteDebugUrl))
        update()
    }

    fun remoteDebugEnabled(): Boolean =
        settings.getBool(ESetting.FeatureRemoteDebug) && settings.getStr(ESetting.RemoteDebugUrl).isNotBlank()

    /** Drops the connection, and connects again to the server named now while enabled. */
    @Synchronized
    private fun update() {
        client?.let {
            client = null
            it.close()
            report(EHdaConnectionStatus.Disconnected)
        }
        if (!remoteDebugEnabled()) return
        val connection = object : WebSocketClient(URI(settings.getStr(ESetting.RemoteDebugUrl).trim())) {
            override fun onOpen(handshake: ServerHandshake) = reportFrom(this, EHdaConnectionStatus.Connected)

            override fun onMessage(message: String) {}

            override fun onClose(code: Int, reason: String?, remote: Boolean) = reportFrom(this, EHdaConnectionStatus.Disconnected)

            override fun onError(ex: Exception) = Log.w(TAG, "Remote debug connection: ${ex.message}")
        }
        client = connection
        report(EHdaConnectionStatus.Connecting)
        connection.connect()
    }

    /** Only the current connection's changes are told. */
    @Synchronized
    private fun reportFrom(connection: WebSocketClient, status: EHdaConnectionStatus) {
        if (connection === client) report(status)
    }

    private fun report(status: EHdaConnectionStatus) {
        Log.d(TAG, "Remote debug $status")
        val message = RemoteDebugStatusMessage(RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, status == EHdaConnectionStatus.Connected)
        observers.notifyObservers { it.onStatusChanged(message, status) }
    }

    companion object {
        private const val TAG = "RemoteDebugController"
    }
}
