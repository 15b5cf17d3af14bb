package com.lanvino.common.briaapi.handlers.accounts.dtos

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * The optional type element is never read by AccountsHandler.
 */
@Root(name = "status")
data class AccountsRequest (
    @Element(name = "type", required = false) private val type: String? = null,
   @Element(name = "accountType", required = true) val accountType: AccountType
){
}
