package com.lanvino.common.briaapi.handlers.audiodevices.dtos

/** Serialized by name: the kind of audio device. */
enum class DeviceType { earpiece, speaker, headset, bluetooth }
