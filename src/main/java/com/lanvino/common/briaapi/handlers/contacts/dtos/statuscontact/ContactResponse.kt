/*
 * Maps a contact status message to and from XML with the Simple XML library: a root "status"
 * element with a type attribute wraps exactly one "contact" element holding the contact's
 * addresses and presence fields. Each property carries the same annotation twice: the param copy
 * lets Simple XML fill the constructor on read, and the field copy is used on write, so the name
 * and required flag must match in both places or the constructor cannot be matched.
 */
package com.lanvino.common.briaapi.handlers.contacts.dtos.statuscontact

import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceType
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "status")
data class ContactResponse(
    @param:Element(name = "contact", required = true)
    @field:Element(name = "contact", required = true)
    private var contact: ContactXml
) {
    /**
     * Not a constructor parameter, so a freshly built response always writes type="contact"; on
     * read, the attribute value found in the XML is written into this field.
     */
    @field:Attribute(name = "type")
    private var type: String = "contact"

    /**
     * Inline lists write each value as a repeated sibling element with no wrapper, e.g. two emails
     * become two email elements directly inside contact. Only email, presenceStatus, presenceText,
     * presenceAddress and presenceType are required, so reading fails if any of them is absent,
     * while the other elements may be left out.
     */
    @Root(name = "contact")
    data class ContactXml(

        @param:ElementList(entry = "email", inline = true, required = true)
        @field:ElementList(entry = "email", inline = true, required = true)
        var email: List<String>? = null,

        @param:ElementList(entry = "fax", inline = true, required = false)
        @field:ElementList(entry = "fax", inline = true, required = false)
        var faxAddresses: List<String>? = null,

        @param:ElementList(entry = "home", inline = true, required = false)
        @field:ElementList(entry = "home", inline = true, required = false)
        var homeAddresses: List<String>? = null,

        @param:Element(name = "jid", required = false)
        @field:Element(name = "jid", required = false)
        var jidAddresses: String = "",

        @param:ElementList(entry = "mobile", inline = true, required = false)
        @field:ElementList(entry = "mobile", inline = true, required = false)
        var mobileAddresses: List<String>? = null,

        @param:ElementList(entry = "other", inline = true, required = false)
        @field:ElementList(entry = "other", inline = true, required = false)
        var otherAddresses: List<String>? = null,

        @param:ElementList(entry = "softphone", inline = true, required = false)
        @field:ElementList(entry = "softphone", inline = true, required = false)
        var softphoneAddresses: List<String>? = null,

        @param:ElementList(entry = "website", inline = true, required = false)
        @field:ElementList(entry = "website", inline = true, required = false)
        var websiteAddresses: List<String>? = null,

        @param:ElementList(entry = "work", inline = true, required = false)
        @field:ElementList(entry = "work", inline = true, required = false)
        var workAddresses: List<String>? = null,

        @param:ElementList(entry = "pager", inline = true, required = false)
        @field:ElementList(entry = "pager", inline = true, required = false)
        var pager: List<String>? = null,

        @param:Element(name = "presenceStatus", required = true)
        @field:Element(name = "presenceStatus", required = true)
        var presenceStatus: PresenceStatus,

        @param:Element(name = "presenceText", required = true)
        @field:Element(name = "presenceText", required = true)
        var presenceText: String = "",

        @param:Element(name = "presenceAddress", required = true)
        @field:Element(name = "presenceAddress", required = true)
        var presenceAddress: String = "",

        @param:Element(name = "presenceType", required = true)
        @field:Element(name = "presenceType", required = true)
        var presenceType: PresenceType

    )
}
