package com.lanvino.common.controller.remotesync

/**
 * Connection state of a remote-sync (server-side history) connection.
 */
enum class ERemoteSyncState {
    None,
    Disconnected,
    Connecting,
    Connected,
    Failed
}
