package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.ContactsApiImpl

/**
 * Produces [ContactsApiImpl]. The contacts database is handed over as a function, so it is opened
 * only when first used.
 */
internal object ContactsApiProvider : () -> ContactsApiImpl {
    override fun invoke(): ContactsApiImpl = with(BriaGraph) {
        ContactsApiImpl(application, settings) { contactsDB }
            .registerForShutdown { it.destroy() }
    }
}
