/*
 * Checks that enabling remote debug opens a WebSocket connection to a local server, and that the
 * "connected" notification appears while that connection lasts. The server only accepts
 * connections and signals through a latch once it is listening. After messaging starts and the
 * main looper is idled, an observer records every connection status. Setting the URL and the
 * feature flag should bring up the notification, and stopping the server should remove it. The
 * recorded statuses must be exactly Connecting, Connected, Disconnected.
 */
package com.lanvino.common.controller.remotedebug

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Remote debugging connects to the help desk's server, and the ongoing notification follows the connection. */
@RunWith(RobolectricTestRunner::class)
class RemoteDebugTest {
    @Test
    fun theNotificationShowsWhileConnectedToTheHelpDesk() {
        // The latch is released in onStart, so the URL is not written before the server is
        // listening and its OS-chosen port is known.
        val started = CountDownLatch(1)
        // The help desk's server.
        val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onStart() = started.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
            override fun onMessage(conn: WebSocket, message: String) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
        }
        server.start()
        started.await(10, TimeUnit.SECONDS)
        val app = RuntimeEnvironment.getApplication()
        Host.startMessaging(app)
        // The notifications are built on the controllers' start, as they are long before a user enables it.
        shadowOf(Looper.getMainLooper()).idle()
        // A copy-on-write list lets the test thread read the statuses while the callback appends
        // to it from whatever thread it runs on.
        val statuses = CopyOnWriteArrayList<EHdaConnectionStatus>()
        val observer = object : IRemoteDebugCtrlObserver {
            override fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus) {
                statuses += status
            }
        }
        // The observer is attached weakly. The local observer val keeps it reachable until the
        // detach at the end.
        BriaGraph.remoteDebugController.observable.attachWeakObserver(observer)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A notification counts as shown only when its text equals the tRemoteDebugIsConnected
        // string.
        fun shown() = notifications.allNotifications.any {
            it.extras.getCharSequence(Notification.EXTRA_TEXT) == app.getString(R.string.tRemoteDebugIsConnected)
        }

        // The URL is written before the feature flag, so it is already in place when the feature
        // turns on.
        BriaGraph.settings.set(ESetting.RemoteDebugUrl, "ws://127.0.0.1:${server.port}")
        BriaGraph.settings.set(ESetting.FeatureRemoteDebug, true)
        // Each poll idles the main looper first, so notification updates posted there get to run.
        AccountsKit.await("the notification") { shadowOf(Looper.getMainLooper()).idle(); shown() }
        // Stopping the server, with up to a second to close, drops the client's connection. The
        // third status and the notification's removal should follow.
        server.stop(1000)
        AccountsKit.await("the notification gone") { shadowOf(Looper.getMainLooper()).idle(); !shown() }
        assertEquals(listOf(EHdaConnectionStatus.Connecting, EHdaConnectionStatus.Connected, EHdaConnectionStatus.Disconnected), statuses)
        BriaGraph.remoteDebugController.observable.detachObserver(observer)
    }
}
