package com.lanvino.common.controller.accounts.core.registration

/**
 * Says who asked for a registration step (a user action, an SDK callback, a timeout ...), so the
 * logs of each channel can tell the steps apart.
 */
class RegistrationRequestContext(val origin: Origin) {

    class Origin(val name: String) {
        override fun toString(): String = name
    }

    override fun toString(): String = "RegistrationRequestContext(${origin.name})"
}
