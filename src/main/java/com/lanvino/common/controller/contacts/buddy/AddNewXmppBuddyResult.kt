package com.lanvino.common.controller.contacts.buddy

/** The outcome of asking to add an XMPP buddy. */
enum class AddNewXmppBuddyResult {
    OK,
    AccountNotFound,
    AccountNotRegistered,
    InvalidJid,
    BuddyAlreadyExists,
    OtherError
}
