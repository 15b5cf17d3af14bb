package com.lanvino.common.briaapi.handlers.contacts.dtos

/** Serialized by name: the presence states the API reports and accepts. */
enum class PresenceStatus { available, away, busy, doNotDisturb, idle, offline, onThePhone }
