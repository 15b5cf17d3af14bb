/*
 * Answers four API routes about contacts and the user's own presence: it looks up one contact and
 * returns its numbers, emails and presence, reports or sets the own presence, and lists the
 * statuses the app offers. Each route method takes a Request and returns a Response. Where a
 * method needs input, it reads the request's XML body into a request DTO with Simple XML's
 * Persister. Replies carry a status header and, on success, a DTO body. Presence values pass
 * between the internal EPresenceStatus and the API's PresenceStatus through two mapping methods,
 * and the handler keeps no state of its own beyond the injected collaborators.
 */
package com.lanvino.common.briaapi.handlers.contacts

import android.Manifest
import android.content.Context
import android.text.TextUtils

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceStatus
import com.lanvino.common.briaapi.handlers.contacts.dtos.PresenceType
import com.lanvino.common.briaapi.handlers.contacts.dtos.setpresance.SetPresenceRequest
import com.lanvino.common.briaapi.handlers.contacts.dtos.statuscontact.ContactRequest
import com.lanvino.common.briaapi.handlers.contacts.dtos.statuscontact.ContactResponse
import com.lanvino.common.briaapi.handlers.contacts.dtos.statuspresance.PresenceResponse
import com.lanvino.common.briaapi.handlers.contacts.dtos.statussupportedpresence.SupportedPresenceResponse
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.permission.PermissionChecker

import org.simpleframework.xml.core.Persister

/**
 * Every collaborator is passed in through the constructor, and eventHandler goes only to
 * HandlerBase.
 */
class ContactsHandler(
        eventHandler: EventHandler,
        val contactSearch: ContactFetcher.Builder,
        val permissionChecker: PermissionChecker,
        val buddies: Buddies,
        val context: Context,
        val ownPresenceManager: OwnPresenceManager,
        val presenceStatuses: PresenceStatuses) : HandlerBase(eventHandler) {
    /**
     * Binds each request path to the method that answers it.
     */
    override val routes: List<Route> = mutableListOf(
            Route("/status/contact", ::statusContact),
            Route("/status/presence", ::getPresence),
            Route("/status/supportedPresence", ::getSupportedPresence),
            Route("/setPresence", ::setPresence)

    )

    /**
     * Answers only for a contact that is a buddy. It groups that buddy's numbers by kind, adds
     * presence and account data, and returns them as a ContactResponse; every other outcome is a
     * 400 reply.
     */
    private fun statusContact(request: Request): Response {
        if (request.body == null) {
            return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        }
        // A missing READ_CONTACTS permission gets the same 400 as a missing body, not a separate
        // status code.
        if (!permissionChecker.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
            return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        }
        // The request's email value is the key given to byNumber for the lookup.
        val contactRequestXml = Persister().read(ContactRequest::class.java, request.body.xml)
        val email = contactRequestXml.email

        val contact = contactSearch.byNumber(email).synchronous()

        // A contact that isn't found or isn't flagged as a buddy falls through to the 400 at the
        // end of the method.
        val contactExists: Boolean = contact != null && contact.isBuddy

        if (contactExists) {
            // Each category starts empty, so a kind with no numbers goes out as an empty list
            // rather than being left out.
            var emails = arrayListOf<String>()
            var fax = arrayListOf<String>()
            var home = arrayListOf<String>()
            var mobile = arrayListOf<String>()
            var other = arrayListOf<String>()
            var softphones = arrayListOf<String>()
            var url = arrayListOf<String>()
            var work = arrayListOf<String>()
            var pager = arrayListOf<String>()
            // The buddy is found by the contact's buddy key, and both assertions require that this
            // key is present.
            val buddy = buddies.getBuddyByNewKey(contact!!.buddyKey!!)


            if (buddy is SipBuddy) {
                // A SIP buddy's numbers come from the full local contact, loaded again by its id.
                val contactLoaded = contactSearch.byId(buddy.contactId).synchronous()
                contactLoaded?.phones?.toMutableList()?.forEach {
                    // sort the stored numbers by their phone sub type code
                    when (it.subType) {
                        // For example, a phone with subType 5 goes to fax and one with 3 goes to
                        // work; a code not listed here adds the number to no list.
                        5 -> fax.add(it.number)
                        1 -> home.add(it.number)
                        2 -> mobile.add(it.number)
                        7 -> other.add(it.number)
                        3 -> work.add(it.number)
                        6 -> pager.add(it.number)
                    }

                }
                contactLoaded?.softphones?.toMutableList()?.forEach {
                    softphones.add(it.number)
                }
                // For a SIP buddy the email list holds only the address that was asked for.
                emails.add(email)

            } else {
                // Any buddy that is not a SipBuddy is read as an XMPP buddy, and its data comes
                // from its vCard.
                val xmppContact = buddy as XmppBuddy
                if (!TextUtils.isEmpty(xmppContact.vCard.url)) {
                    url.add(xmppContact.vCard.url!!)
                }
                if (!TextUtils.isEmpty(xmppContact.vCard.softphone)) {
                    softphones.add(xmppContact.vCard.softphone!!)
                }
                xmppContact.vCard.emails.forEach {
                    emails.add(it.emailAddress)
                }
                xmppContact.vCard.phoneList.forEach {
                    // Only a phone's first type is checked, by its name as given by context,
                    // matched by prefix and ignoring case. A number whose type name starts with
                    // none of the five prefixes is left out. The XMPP branch never fills the other
                    // list.
                    if (it.phoneTypes.first().getName(context).startsWith("work",true)) {
                        work.add(it.number)
                    }
                    if (it.phoneTypes.first().getName(context).startsWith("mobile",true)) {
                        mobile.add(it.number)
                    }
                    if (it.phoneTypes.first().getName(context).startsWith("fax",true)) {
                        fax.add(it.number)
                    }
                    if (it.phoneTypes.first().getName(context).startsWith("home",true)) {
                        home.add(it.number)
                    }
                    if (it.phoneTypes.first().getName(context).startsWith("pager",true)) {
                        pager.add(it.number)
                    }

                }

            }
            val presence = getPresenceStatus(buddy.presence.status!!)
            val presenceNote = buddy.presence.getPresenceNote(context)

            // The account type is read from the buddy key; Sip maps to sip and any other type to
            // xmpp.
            val accType = getPresenceTypeFromAccType(
                    BuddyKeyUtils.getAccountTypeFromBuddyKey(contact.buddyKey!!)!!)
            // An XMPP contact's account is the IM address from its buddy key. Any other contact
            // uses its first softphone number, so a contact with no softphone gets a 400 reply.
            val account = if (accType == PresenceType.xmpp) {
                BuddyKeyUtils.getImAdressFromNewBuddyKey(contact.buddyKey)!!
            } else {
                softphones.firstOrNull()
                        ?: return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
            }
            // The same account value fills two positions of ContactXml.
            val response = ContactResponse(contact = ContactResponse.ContactXml(emails, fax, home, account,
                    mobile, other, softphones, url, work, pager, presence,
                    presenceNote, account, accType))
            return Response(
                    Header(statusCode = Header.StatusCode.OK_200),
                    body = Response.Body(response))
        }
        return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
    }


    /**
     * Maps seven internal statuses one-to-one onto the API values; any other EPresenceStatus is
     * reported as offline.
     */
    fun getPresenceStatus(status: EPresenceStatus): PresenceStatus {
        return if (status == EPresenceStatus.Available) {
            PresenceStatus.available
        } else if (status == EPresenceStatus.Away) {
            PresenceStatus.away
        } else if (status == EPresenceStatus.Busy) {
            PresenceStatus.busy
        } else if (status == EPresenceStatus.DoNotDisturb) {
            PresenceStatus.doNotDisturb
        } else if (status == EPresenceStatus.Idle) {
            PresenceStatus.idle
        } else if (status == EPresenceStatus.Offline) {
            PresenceStatus.offline
        } else if (status == EPresenceStatus.OnThePhone) {
            PresenceStatus.onThePhone
        } else {
            PresenceStatus.offline
        }
    }

    /**
     * Reverse of getPresenceStatus; the seven API values map back one-to-one, and the final branch
     * returns Offline.
     */
    fun getEPresenceStatus(status: PresenceStatus): EPresenceStatus {
        return if (status == PresenceStatus.available) {
            EPresenceStatus.Available
        } else if (status == PresenceStatus.away) {
            EPresenceStatus.Away
        } else if (status == PresenceStatus.busy) {
            EPresenceStatus.Busy
        } else if (status == PresenceStatus.doNotDisturb) {
            EPresenceStatus.DoNotDisturb
        } else if (status == PresenceStatus.idle) {
            EPresenceStatus.Idle
        } else if (status == PresenceStatus.offline) {
            EPresenceStatus.Offline
        } else if (status == PresenceStatus.onThePhone) {
            EPresenceStatus.OnThePhone
        } else {
            EPresenceStatus.Offline
        }
    }
    /**
     * For example, EAccountType.Sip gives sip, while Xmpp and every other account type give xmpp.
     */
    fun getPresenceTypeFromAccType(type: EAccountType): PresenceType {
        return if (type == EAccountType.Sip) {
            PresenceType.sip
        } else if (type == EAccountType.Xmpp) {
            PresenceType.xmpp
        } else {
            PresenceType.xmpp
        }
    }

        /**
         * Reports the user's own status and its real presence note. A request without a body is
         * refused with 400 before the own presence is read.
         */
        private fun getPresence(request: Request): Response {
        val header = Header(statusCode = Header.StatusCode.OK_200)
        if (request.body == null) {
            return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        }

        val response = PresenceResponse(
                presenceStatus = getPresenceStatus(ownPresenceManager.presence.status),
                presenceText = ownPresenceManager.presence.realPresenceNote)

        return Response(header, body = Response.Body(response))
    }
    /**
     * Converts each supported status in list order. A status with no API counterpart is listed as
     * offline, so offline can appear more than once, and a null entry fails the assertion.
     */
    private fun getSupportedPresence(request: Request): Response {
        val header = Header(statusCode = Header.StatusCode.OK_200)
        val list: ArrayList<PresenceStatus> = arrayListOf()
        presenceStatuses.list.forEach {
            list.add(getPresenceStatus(it!!))
        }

        val response = SupportedPresenceResponse(availableStatuses = list)
        return Response(header, body = Response.Body(response))
    }

    /**
     * Reads the status and text from the body and passes them to ownPresenceManager as a new
     * OwnPresence.
     */
    private fun setPresence(request: Request): Response {
        if (request.body == null) {
            return Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400))
        }
        val presenceStatus = Persister().read(SetPresenceRequest::class.java, request.body.xml).presenceStatus
        val presenceNote = Persister().read(SetPresenceRequest::class.java, request.body.xml).presenceText
        // An API status that none of the branches in getEPresenceStatus match is stored as
        // Offline.
        val presence = OwnPresence(getEPresenceStatus(presenceStatus), presenceNote)
        ownPresenceManager.updateAndSavePresence(presence)
        // Replies 200 once updateAndSavePresence has returned.
        return Response(Header(statusCode = Header.StatusCode.OK_200))
    }





}
