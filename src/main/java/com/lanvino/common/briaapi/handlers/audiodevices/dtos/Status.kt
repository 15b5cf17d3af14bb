package com.lanvino.common.briaapi.handlers.audiodevices.dtos

/** Serialized by name: whether mute, speaker mute or speaker is on. */
enum class Status { enabled, disabled }
