package com.lanvino.common.controller.phone

/**
 * Network quality of a call; sdkValue is the SDK statistics' callQuality value.
 */
enum class CallQuality(val sdkValue: Int) {
    Unknown(0),
    Good(1),
    Fair(2),
    Poor(3);

    companion object {
        @JvmStatic
        fun fromSdkValue(value: Int): CallQuality = values().firstOrNull { it.sdkValue == value } ?: Unknown
    }
}
