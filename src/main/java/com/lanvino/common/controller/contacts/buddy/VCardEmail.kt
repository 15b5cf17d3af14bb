package com.lanvino.common.controller.contacts.buddy

import java.io.Serializable

/** An e-mail entry of a vCard: the address, its type flags, and whether it is the preferred one. */
data class VCardEmail(
    val emailAddress: String,
    val emailTypes: Set<Type>,
    val isPreferred: Boolean
) : Serializable {

    /** The vCard EMAIL type flags. */
    enum class Type {
        Home,
        Work,
        Internet,
        X400
    }
}
