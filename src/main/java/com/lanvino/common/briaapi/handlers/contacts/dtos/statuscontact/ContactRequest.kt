/*
 * Maps a "status" XML element for Simple XML, carrying a required email and an optional type.
 */
package com.lanvino.common.briaapi.handlers.contacts.dtos.statuscontact

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * If the type element is absent, type keeps its null default, but reading fails when email is
 * missing.
 */
@Root(name = "status")
data class ContactRequest(
        @param:Element(name = "type", required = false)
        @field:Element(name = "type", required = false)
        private var type: String? = null,
        @param:Element(name = "email", required = true)
        @field:Element(name = "email", required = true)
        val email: String
)
