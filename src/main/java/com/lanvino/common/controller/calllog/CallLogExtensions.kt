/*
 * Extension members that turn a CallLogEntity into display names, contact lookups and addresses.
 * The remote number joined with its port-stripped remote domain is the main key: contact search
 * and number comparison both use it. getContactDisplayName looks up a contact by that address,
 * formats the match's name, and falls back to getRemoteDefaultDisplayName when nothing matches.
 * Settings read through BriaGraph decide whether domains are shown or kept. Brand checks are made
 * once, on first use, and then steer comparison and number formatting.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator

import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers

/**
 * Each brand flag is computed on first access and then reused, so the brand lookup against the
 * application runs once per process.
 */
private val isLuckyMobileBrand by lazy { isLuckyMobileBrandLazy() }
private val isMetaswitchBrand by lazy { isMetaswitchBrandLazy() }

@JvmOverloads
fun CallLogEntity.getContactDisplayName(defaultDisplayName: String = this.getRemoteDefaultDisplayName()) : String {
    // Blocks the caller until the search on the io scheduler completes; an empty Maybe yields
    // defaultDisplayName.
    return getAssociatedContact()
            .subscribeOn(Schedulers.io())
            .map { contact -> contactDisplayNameLazy(contact) }
            .blockingGet(defaultDisplayName) ?: ""
}

/**
 * A stored remote name wins. Otherwise the ShowUriDomain setting picks the full address or the
 * number without its domain, and Metaswitch formatting is applied to whichever is chosen.
 */
fun CallLogEntity.getRemoteDefaultDisplayName() : String {
    if (remoteName.isNotEmpty())
        return remoteName
    return (if (BriaGraph.settings.getBool(ESetting.ShowUriDomain))
        remoteNumberWithDomain
    else
        SipAddressUtils.removeDomain(number)).formatIfMetaswitchBrand()
}

fun CallLogEntity.getAssociatedContact(): Maybe<Contact> {
    return BriaGraph.startContactsSearch().byNumber(remoteNumberWithDomain).asMaybe()
}

/**
 * The bare number is kept when the setting asks to drop qualified names or when it is numeric; a
 * non-numeric number keeps its remote domain.
 */
fun CallLogEntity.getNumberForContacts() : String {
    val number = SipAddressUtils.removeDomain(this.number)
    return if (BriaGraph.settings.getBool(ESetting.RemoveFullyQualifiedNameFromContacts) || Validator.isNumeric(number))
        number
    else
        remoteNumberWithDomain

}

val CallLogEntity.remoteNumberWithDomain
    get() = SipAddressUtils.getAddress(number, SipAddressUtils.removePort(remoteDomain), false)

val CallLogEntity.accountNumberWithDomain
    get() = SipAddressUtils.getAddress(number, SipAddressUtils.removePort(accountDomain), false)

/**
 * The lucky-mobile brand flag is passed through to change how the two addresses are compared.
 */
fun CallLogEntity.compareNumber(other: CallLogEntity): Boolean {
    return SipAddressUtils.compare(remoteNumberWithDomain, other.remoteNumberWithDomain, isLuckyMobileBrand)
}

/**
 * Cuts at the last colon, so "host:5060" becomes "host"; a domain with no colon comes back whole.
 */
fun CallLogEntity.accountDomainWithoutPort(): String =
    accountDomain.substringBeforeLast(':')
fun CallLogEntity.remoteDomainWithoutPort(): String =
    remoteDomain.substringBeforeLast(':')

private fun String.formatIfMetaswitchBrand() : String {
    return if (isMetaswitchBrand) Validator.getMetaswitchFormattedNumber(this) else this
}

private fun isLuckyMobileBrandLazy(): Boolean = Utils.Brands.isLuckyMobileBrand(BriaGraph.application)

private fun isMetaswitchBrandLazy(): Boolean = Utils.Brands.isMetaswitchBrand(BriaGraph.application)

/**
 * The contact's name as the contact list shows it, in the arrangement the settings ask for.
 */
private fun contactDisplayNameLazy(contact: Contact): String =
    BriaGraph.getContactNameFormatter().blockingFirst().formatNameForDisplay(contact).toString()
