package com.lanvino.common.util

import android.content.Context

/** Hardware features of the device, as the phone controller is given them. */
class DeviceFeatures(val context: Context)
