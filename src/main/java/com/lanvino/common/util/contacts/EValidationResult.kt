package com.lanvino.common.util.contacts

/** The outcome of checking a contact form before it is saved. */
enum class EValidationResult {
    OK,
    NoNickname,
    ExistingNickName,
    UnknownError
}
