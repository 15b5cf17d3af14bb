package com.lanvino.common.briaapi.handlers.audiodevices.dtos

/** Serialized by name: which way an audio device carries sound. */
enum class DeviceType { input, output }
