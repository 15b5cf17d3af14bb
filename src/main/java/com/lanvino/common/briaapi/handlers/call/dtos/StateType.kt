package com.lanvino.common.briaapi.handlers.call.dtos

/** Serialized by name: an option is either enabled or disabled. */
enum class StateType { enabled, disabled }
