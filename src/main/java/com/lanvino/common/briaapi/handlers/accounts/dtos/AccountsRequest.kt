/*
 * Maps the status request element. accountType is required and is converted to AccountType, while
 * the type element may be absent and then stays null.
 */
package com.lanvino.common.briaapi.handlers.accounts.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "status")
data class AccountsRequest (
    @field:Element(name = "type", required = false) @param:Element(name = "type", required = false) private val type: String? = null,
   @field:Element(name = "accountType", required = true) @param:Element(name = "accountType", required = true) val accountType: AccountType
){
}
