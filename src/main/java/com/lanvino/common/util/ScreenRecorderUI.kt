package com.lanvino.common.util

import android.content.Context

/** The screen recording controls; this build records no screen, so nothing is shown. */
class ScreenRecorderUI(private val context: Context)
