/*
 * Builds ContactsDB on the application. ContactsApiProvider receives it wrapped in a lambda, and
 * SipBuddiesProvider receives it directly.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.data.ContactsDB

/**
 * Produces [ContactsDB]
 */
internal object ContactsDBProvider : () -> ContactsDB {
    override fun invoke(): ContactsDB = with(BriaGraph) {
        ContactsDB(application)
    }
}
