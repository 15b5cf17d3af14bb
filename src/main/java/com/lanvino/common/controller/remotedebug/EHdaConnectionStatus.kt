package com.lanvino.common.controller.remotedebug

/** The state of the connection to the remote debugging (help desk) server. */
enum class EHdaConnectionStatus {
    Disconnected,
    Connecting,
    Connected
}
