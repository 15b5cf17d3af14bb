package com.lanvino.common.modules.android

/** Whether any of the app's activities is on screen. */
enum class BackgroundOrForegroundState {
    Background,
    Foreground
}
