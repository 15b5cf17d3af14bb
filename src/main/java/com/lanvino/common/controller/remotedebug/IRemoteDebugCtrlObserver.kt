/*
 * Told by RemoteDebugController each time its connection status changes.
 */
package com.lanvino.common.controller.remotedebug

interface IRemoteDebugCtrlObserver {
    fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus)
}
