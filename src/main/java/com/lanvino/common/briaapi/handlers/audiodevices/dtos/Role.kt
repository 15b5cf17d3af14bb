package com.lanvino.common.briaapi.handlers.audiodevices.dtos

/** Serialized by name: what a selected audio device is used for. */
enum class Role { input, output }
