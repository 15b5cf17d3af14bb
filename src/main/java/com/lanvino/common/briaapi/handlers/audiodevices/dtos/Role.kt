package com.lanvino.common.briaapi.handlers.audiodevices.dtos

/** Serialized by name: the kind of audio device that a selected device serves as. */
enum class Role { earpiece, speaker, headset, bluetooth }
