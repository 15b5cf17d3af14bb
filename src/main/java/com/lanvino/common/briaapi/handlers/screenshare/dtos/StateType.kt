package com.lanvino.common.briaapi.handlers.screenshare.dtos

/** Serialized by name: a screen share session is active or inactive. */
enum class StateType { active, inactive }
