package com.lanvino.common.controller.remotedebug

/** A status change of remote debugging; notifBar asks for the ongoing notification. */
class RemoteDebugStatusMessage(val category: ECategory, val notifBar: Boolean) {
    enum class ECategory {
        REMOTE_DEBUG
    }
}
