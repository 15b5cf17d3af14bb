/*
 * Shapes the status response, writing each AccountXml as an inline account element directly under
 * the status root.
 */
package com.lanvino.common.briaapi.handlers.accounts.dtos

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "status")
data class AccountsResponse(@field:ElementList(entry = "account", inline = true) @param:ElementList(entry = "account", inline = true) var accounts: List<AccountXml> = listOf()) {

    /**
     * Because it is not a constructor parameter, every response carries type="account" whatever
     * accounts it holds.
     */
    @field:Attribute(name = "type") private var type: String = "account"

    /**
     * All five elements are marked required, so every entry needs a name, an id, a type and both
     * flags when serialised.
     */
    data class AccountXml (
        @field:Element(name = "accountName", required = true) var accountName: String = "",
        @field:Element(name = "accountId", required = true) var accountId: String = "",
        @field:Element(name = "type", required = true) var type: AccountType,
        @field:Element(name = "enabled", required = true) var enabled: Boolean,
        @field:Element(name = "registered", required = true) var registered: Boolean,

    )
}
