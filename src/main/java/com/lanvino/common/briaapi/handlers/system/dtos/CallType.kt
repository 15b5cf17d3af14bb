package com.lanvino.common.briaapi.handlers.system.dtos

/** Serialized by name: the default kind of call. */
enum class CallType { audio, video }
