package com.lanvino.common.util.device

/** What the app reports about the device it runs on. */
class Device(
    val manufacturer: String,
    val model: String,
    /** The Android release, e.g. "14". */
    val firmwareVersion: String
) {
    /** Manufacturer and model, e.g. "Acme Phone 7". */
    val deviceModelVerbose: String
        get() = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
}
