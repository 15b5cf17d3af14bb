/*
 * Keeps three lists: the address book as last read from the server, the friend list built from
 * that book plus the SIP buddies, and the latest directory search result. All server traffic runs
 * on one daemon thread, so an address book change runs before the reload queued after it. Each
 * reload rebuilds the friend list, which is also rebuilt whenever the buddy list changes. Presence
 * changes are copied into matching friends in place. Lists are replaced whole and published
 * through volatile fields, and directory searches are numbered so that only the newest result is
 * kept.
 */
package com.lanvino.common.controller.contacts.genband

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.XmlUtils
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.w3c.dom.Element
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Genband friends and directory. Friends are the entries of the user's personal address book
 * on the server that ESetting.GenbandAddressBookServer names, plus the SIP buddies that have no
 * entry there; an entry marked as buddy shows the presence of the SIP buddy with its primary
 * contact. The directory is searched on the same server. The book is read again each time the
 * primary SIP account registers and after every change made here.
 *
 * Server requests (XML, HTTP Basic or Digest with the account's user name and password):
 * GET/POST {server}/addressbook/{user@domain}, PUT/DELETE {server}/addressbook/{user@domain}/{nickname},
 * GET {server}/directory/{user@domain}?criteria={query}. An entry is
 * `<entry><nickname/><primaryContact/><firstName/><lastName/><homePhone/><workPhone/><mobilePhone/>
 * <pager/><fax/><emailAddress/><photoUrl/><buddy/></entry>`.
 */
class GenbandContactModule(
    private val settings: Settings,
    private val accounts: IAccounts,
    private val buddies: Buddies
) : IAccountsStateObserver, IObservable<IGenbandContactModuleObserver> {

    /**
     * One daemon thread runs every server request in submission order; being a daemon, it does not
     * hold the process open.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }
    private val mObservableAdapter = SyncObservableDelegate<IGenbandContactModuleObserver>()
    /**
     * Serialized because rebuildFriends can emit from more than one thread: the caller of init,
     * the executor and buddy callbacks.
     */
    private val mFriendListUpdatedSubject: Subject<GenericSignal> = PublishSubject.create<GenericSignal>().toSerialized()

    /**
     * Each list is only ever replaced, never changed after publishing, so readers on any thread
     * see a whole list. The friend objects inside still get their presence updated in place.
     */
    @Volatile
    private var mAddressBook: List<GenbandFriendDataObject> = emptyList()
    @Volatile
    private var mFriends: List<GenbandFriendDataObject> = emptyList()
    @Volatile
    private var mDirectory: List<GenbandFriendDataObject> = emptyList()
    /**
     * Bumped by every search and every clear; a finished search publishes only if no newer one has
     * started.
     */
    private val mDirectorySearchId = AtomicInteger()

    @Volatile
    var isDirectoryDataLoading = false
        private set

    /** Emits after each rebuild of the friend list. */
    val friendListUpdatedObservable: Observable<GenericSignal>
        get() = mFriendListUpdatedSubject

    // Held here because Buddies keeps its observers weakly.
    private val mBuddiesObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() = rebuildFriends()

        override fun onBuddyRemoved(buddy: Buddy) = rebuildFriends()

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            if (buddy !is SipBuddy) return
            val address = sipAddressOf(buddy)
            for (friend in mFriends) {
                // eSip friends were built from a buddy and match by its key. Address book entries
                // match only when marked as buddy and their primary contact equals the buddy's
                // address.
                val matches = if (friend.type == GenbandFriendDataObject.ContactType.eSip) {
                    friend.buddyKey == buddy.uniqueIdentifier
                } else {
                    friend.buddy && sameAddress(friend.softphone, address)
                }
                if (matches) {
                    // Presence is set on the shared object, so the list is neither rebuilt nor
                    // re-sorted; observers are told about this one friend only.
                    friend.presence = buddy.presence
                    notifyObservers { it.onFriendPresenceChanged(friend) }
                }
            }
        }
    }

    init {
        // Without the Genband feature nothing is observed and every list stays empty.
        if (settings.getBool(ESetting.FeatureGenband)) {
            accounts.attachStateObserver(this)
            buddies.observable.attachWeakObserver(mBuddiesObserver)
            // When not yet registered, the friend list starts with the SIP buddies only, and the
            // later Registered event triggers the fetch.
            if (account()?.state == ERegistrationState.Registered) {
                reloadFriends()
            } else {
                rebuildFriends()
            }
        }
    }

    fun shutdown() {
        accounts.detachStateObserver(this)
        buddies.observable.detachObserver(mBuddiesObserver)
        // shutdownNow drops queued requests and interrupts the one running.
        executor.shutdownNow()
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // Only the account that account() currently picks triggers a reload; other accounts
        // registering are ignored.
        if (state == ERegistrationState.Registered && account.id == account()?.id) {
            reloadFriends()
        }
    }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
    }

    override fun attachWeakObserver(observer: IGenbandContactModuleObserver?) {
        mObservableAdapter.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IGenbandContactModuleObserver?) {
        mObservableAdapter.detachObserver(observer)
    }

    // ---------------------------------------------------------------- friends

    /** The friends, sorted by display name; only those shown online for BuddyAvailability.Online. */
    fun getFriendList(availability: BuddyAvailability): List<IPersonListItem>? {
        // Any availability other than All keeps only friends whose presence is known and not in
        // NOT_ONLINE.
        return mFriends.filter { availability == BuddyAvailability.All || isOnline(it.presence) }
    }

    fun getFriendContactByFriendKey(friendKey: String): GenbandFriendDataObject? =
        mFriends.firstOrNull { it.uniqueIdentifier == friendKey }

    /** The friend whose primary contact is the address (case and "sip:" ignored). */
    fun getFriendContactByPrimaryAddress(address: String): GenbandFriendDataObject? =
        mFriends.firstOrNull { sameAddress(it.softphone, address) }

    fun reloadFriends() {
        executor.execute {
            // With no SIP account the task ends without rebuilding.
            val account = account() ?: return@execute
            try {
                val xml = request(account, "GET", addressBookUrl(account, null), null)
                mAddressBook = parseEntries(xml, GenbandFriendDataObject.ContactType.ePab)
                Log.d(TAG, "reloadFriends - ${mAddressBook.size} entries")
            } catch (e: Exception) {
                // On failure the previous address book is kept, and the friends are still rebuilt
                // from it and the current buddies.
                Log.w(TAG, "reloadFriends - failed", e)
            }
            rebuildFriends()
        }
    }

    fun addAddressBookEntry(friend: GenbandFriendDataObject) {
        changeAddressBook("POST", null, friend)
    }

    /** Replaces the entry stored under oldNickName with the friend's data (its nickname may be new). */
    fun modifyAddrBookEntry(oldNickName: String?, friend: GenbandFriendDataObject) {
        // With no old nickname, the new one serves as the path key. Example: renaming Bob to Rob
        // sends PUT …/Bob with nickname Rob in the body.
        changeAddressBook("PUT", if (TextUtils.isEmpty(oldNickName)) friend.nickName else oldNickName, friend)
    }

    fun deleteAddrBookEntry(friend: GenbandFriendDataObject) {
        // The path names the entry, so no body is sent.
        changeAddressBook("DELETE", friend.nickName, null)
    }

    private fun changeAddressBook(method: String, nickName: String?, friend: GenbandFriendDataObject?) {
        executor.execute {
            val account = account() ?: return@execute
            try {
                request(account, method, addressBookUrl(account, nickName), friend?.let { toXml(it) })
            } catch (e: Exception) {
                Log.w(TAG, "$method address book entry failed", e)
            }
        }
        // This reload is queued after the change on the same single thread, so it reads the server
        // state after the change. It runs even when the change failed.
        reloadFriends()
    }

    /** Address book entries, then the SIP buddies with no entry, sorted by display name. */
    @Synchronized
    private fun rebuildFriends() {
        // Synchronized so that rebuilds from the executor and from buddy callbacks do not
        // interleave their reads and the publish.
        val sipBuddies = buddies.allBuddies.filterIsInstance<SipBuddy>()
        val result = ArrayList<GenbandFriendDataObject>()
        for (entry in mAddressBook) {
            if (entry.buddy) {
                // Marked entries take the presence of the first SIP buddy with the same address,
                // or null when none matches. Unmarked entries keep whatever presence they already
                // had.
                entry.presence = sipBuddies.firstOrNull { sameAddress(entry.softphone, sipAddressOf(it)) }?.presence
            }
            result.add(entry)
        }
        for (buddy in sipBuddies) {
            val address = sipAddressOf(buddy)
            // A buddy whose address is already in the book is not listed twice, whether or not
            // that entry is marked as buddy.
            if (mAddressBook.any { sameAddress(it.softphone, address) }) continue
            val friend = GenbandFriendDataObject(GenbandFriendDataObject.ContactType.eSip, buddy.displayName)
            friend.firstName = buddy.firstName
            friend.lastName = buddy.lastName
            friend.softphone = address
            friend.buddyKey = buddy.uniqueIdentifier
            friend.buddy = true
            friend.presence = buddy.presence
            result.add(friend)
        }
        // Sorted by display name ignoring case, so book entries and buddies mix in one order.
        result.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayName })
        mFriends = result
        notifyObservers { it.onFriendListUpdated() }
        mFriendListUpdatedSubject.onNext(GenericSignal)
    }

    // ---------------------------------------------------------------- directory

    fun getGenbandDirectoryList(): List<IPersonListItem>? = ArrayList<IPersonListItem>(mDirectory)

    fun getDirectoryContactByIndexPosition(position: Int): GenbandFriendDataObject? = mDirectory.getOrNull(position)

    /** Searches the directory; a blank query empties the results. A newer search wins. */
    fun setDirectorySearchString(query: String) {
        // Example: typing "an" (id 1) and then "ann" (id 2). When search 1 finishes, its id no
        // longer matches and its result is dropped; the loading flag stays true until search 2
        // publishes.
        val searchId = mDirectorySearchId.incrementAndGet()
        if (query.isBlank()) {
            clearDirectoryCollection()
            return
        }
        isDirectoryDataLoading = true
        executor.execute {
            var result: List<GenbandFriendDataObject> = emptyList()
            val account = account()
            // With no SIP account, or when the request fails, the published result is an empty
            // list.
            if (account != null) {
                try {
                    val url = directoryUrl(account) + "?criteria=" + URLEncoder.encode(query.trim(), "UTF-8")
                    result = parseEntries(request(account, "GET", url, null), GenbandFriendDataObject.ContactType.eGab)
                } catch (e: Exception) {
                    Log.w(TAG, "directory search failed", e)
                }
            }
            if (searchId == mDirectorySearchId.get()) {
                mDirectory = result
                isDirectoryDataLoading = false
                notifyObservers { it.onDirectoryContactListUpdated() }
            }
        }
    }

    fun clearDirectoryCollection() {
        // Bumping the id also drops the result of any search still running.
        mDirectorySearchId.incrementAndGet()
        mDirectory = emptyList()
        isDirectoryDataLoading = false
        notifyObservers { it.onDirectoryContactListUpdated() }
    }

    // ---------------------------------------------------------------- helpers

    /** The primary account when it is a SIP account, else the first SIP account. */
    private fun account(): Account? {
        // Falls back to the first SIP account when the primary account is missing or not a SIP
        // account.
        val primary = accounts.primaryAccount
        return if (primary != null && AccountsFilter.SIP.pass(primary)) primary else accounts.getAccount(AccountsFilter.SIP)
    }

    private fun serverUrl(): String {
        val server = settings.getStr(ESetting.GenbandAddressBookServer).trim().trimEnd('/')
        if (server.isEmpty()) throw IOException("no address book server")
        return if (server.contains("://")) server else "https://$server"
    }

    private fun addressBookUrl(account: Account, nickName: String?): String {
        // Both path parts are form-encoded by URLEncoder, so the '@' of user@domain is sent as
        // %40.
        val base = serverUrl() + "/addressbook/" + URLEncoder.encode(account.userAtDomain, "UTF-8")
        return if (nickName == null) base else base + "/" + URLEncoder.encode(nickName, "UTF-8")
    }

    private fun directoryUrl(account: Account): String =
        serverUrl() + "/directory/" + URLEncoder.encode(account.userAtDomain, "UTF-8")

    /** Sends the request, answering an authentication challenge once; returns the response body. */
    private fun request(account: Account, method: String, url: String, body: String?): String {
        val user = account.getStr(EAccountSetting.UserName)
        val password = account.getStr(EAccountSetting.Password)
        var authorization: String? = null
        // At most two tries: the first without credentials, the second with the answer to the 401
        // challenge.
        for (attempt in 0..1) {
            var conn: CpcHttpConnection? = null
            try {
                conn = Factories.getHttpClientFactory().newHttpConnection(URL(url))
                conn.setRequestMethod(method)
                conn.setConnectTimeout(TIMEOUT_MS)
                conn.setReadTimeout(TIMEOUT_MS)
                authorization?.let { conn.setRequestProperty("Authorization", it) }
                if (body != null) {
                    conn.setDoOutput(true)
                    conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8")
                    // The fixed length is the UTF-8 byte count, not the character count, so
                    // non-ASCII names are counted correctly.
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    conn.setFixedLengthStreamingMode(bytes.size)
                    conn.outputStream.use { it.write(bytes) }
                }
                val code = conn.responseCode
                // A first 401 builds the header from the server's challenge and retries. An empty
                // header, or a 401 on the retry, ends in the HTTP error below.
                if (code == 401 && authorization == null) {
                    authorization = HttpBasicUtility.getAuthorizationRequest(conn, user, password)
                    if (authorization.isNotEmpty()) continue
                }
                if (code !in 200..299) throw IOException("$method $url: HTTP $code")
                // DELETE responses are not read; every other success returns the body as text.
                return if (method == "DELETE") "" else HttpBasicUtility.readFromInputStream(conn.inputStream)
            } finally {
                // Runs on continue too, so the first connection is closed before the retry opens a
                // new one.
                conn?.disconnect()
            }
        }
        throw IOException("$method $url: not authorized")
    }

    private fun parseEntries(xml: String, type: GenbandFriendDataObject.ContactType): List<GenbandFriendDataObject> {
        // A blank body gives an empty list without parsing.
        if (xml.isBlank()) return emptyList()
        // getElementsByTagName matches entry elements at any depth.
        val entries = XmlUtils.createXmlDocument(xml).getElementsByTagName("entry")
        val result = ArrayList<GenbandFriendDataObject>(entries.length)
        for (i in 0 until entries.length) {
            val e = entries.item(i) as Element
            val friend = GenbandFriendDataObject(type, text(e, "nickname"))
            friend.softphone = text(e, "primaryContact")
            friend.firstName = text(e, "firstName")
            friend.lastName = text(e, "lastName")
            friend.homePhone = text(e, "homePhone")
            friend.workPhone = text(e, "workPhone")
            friend.mobilePhone = text(e, "mobilePhone")
            friend.pager = text(e, "pager")
            friend.fax = text(e, "fax")
            friend.emailAddress = text(e, "emailAddress")
            // An empty photoUrl is stored as null rather than as an empty string.
            friend.avatarUrl = text(e, "photoUrl").ifEmpty { null }
            // Only the text "true", in any case, marks a buddy; a missing tag or any other text
            // means false.
            friend.buddy = text(e, "buddy").equals("true", ignoreCase = true)
            result.add(friend)
        }
        return result
    }

    private fun text(e: Element, tag: String): String {
        val nodes = e.getElementsByTagName(tag)
        // Takes the first matching descendant, trimmed. A missing tag reads as the empty string,
        // the same as an empty tag.
        return if (nodes.length > 0) nodes.item(0).textContent.trim() else ""
    }

    private fun toXml(friend: GenbandFriendDataObject): String {
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry>")
        fun add(tag: String, value: String?) {
            // Values are escaped with htmlEncode so that &, < and > in names keep the XML well
            // formed; a null value writes an empty element.
            sb.append('<').append(tag).append('>').append(TextUtils.htmlEncode(value ?: "")).append("</").append(tag).append('>')
        }
        add("nickname", friend.nickName)
        add("primaryContact", friend.softphone)
        add("firstName", friend.firstName)
        add("lastName", friend.lastName)
        add("homePhone", friend.homePhone)
        add("workPhone", friend.workPhone)
        add("mobilePhone", friend.mobilePhone)
        add("pager", friend.pager)
        add("fax", friend.fax)
        add("emailAddress", friend.emailAddress)
        add("photoUrl", friend.avatarUrl)
        add("buddy", friend.buddy.toString())
        return sb.append("</entry>").toString()
    }

    private fun sipAddressOf(buddy: SipBuddy): String =
        buddy.imAddress?.takeIf { it.isNotEmpty() } ?: buddy.key.formattedAsEmailAddress

    private fun sameAddress(a: String?, b: String?): Boolean {
        if (a.isNullOrEmpty() || b.isNullOrEmpty()) return false
        // Null or empty never matches. Example: "sip:Ann@host" and "ann@host" match, since one
        // leading "sip:" is removed and case is ignored.
        return a.removePrefix("sip:").equals(b.removePrefix("sip:"), ignoreCase = true)
    }

    private fun isOnline(presence: BuddyPresence?): Boolean =
        presence != null && presence.status !in NOT_ONLINE

    private fun notifyObservers(action: (IGenbandContactModuleObserver) -> Unit) {
        mObservableAdapter.notifyObservers { observer -> action(observer) }
    }

    companion object {
        private const val TAG = "GenbandContactModule"
        private const val TIMEOUT_MS = 20000
        /**
         * Statuses that the online filter of getFriendList leaves out.
         */
        private val NOT_ONLINE = setOf(
            EPresenceStatus.Offline,
            EPresenceStatus.AppearOffline,
            EPresenceStatus.Unknown,
            EPresenceStatus.Blocked,
            EPresenceStatus.PendingAuthorization
        )
    }
}
