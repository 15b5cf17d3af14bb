package com.lanvino.common.briaapi.handlers.accounts.dtos

/** Serialized by name: the kind of account an API request or response names. */
enum class AccountType { sip, xmpp }
