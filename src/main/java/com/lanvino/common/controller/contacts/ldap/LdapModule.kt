/*
 * Keeps one LDAP directory client in step with the app's settings, turns the user's search text
 * into an LDAP filter, caches the latest results and tells weakly held observers when that cache
 * changes. The client is created only when the SIP stack manager observable delivers a manager, so
 * connect, disconnect, search and destroy rely on that delivery having happened first. connect
 * checks the server setting on an IO thread, pushes the client settings and attribute map, then
 * asks the SDK to connect. The SDK handler reruns the last query once connected, replaces the
 * cache on each data event and disconnects on connection or search errors. Settings changes and
 * network loss feed back into the same search and disconnect paths.
 */
package com.lanvino.common.controller.contacts.ldap

import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Validator
import com.rendator.sdk.SipLdapApi
import com.rendator.sdk.handler.SipLdapHandler
import com.rendator.sdk.pb.Ldap
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.EnumSet

class LdapModule(val settings: Settings, // constructor arguments
                 val mNetworkModule: NetworkModule) : INetworkObserver, ISettingsObserver {
    /**
     * Used as the log tag for every message in this module.
     */
    private val TAG = LdapModule::class.java.simpleName

    private lateinit var mApi: SipLdapApi
    /**
     * Counts the filter clauses built by the current search; reset at the start of each
     * setDirectorySearchString and read there to decide whether to wrap the clauses in an OR.
     */
    private var mTotalFilters: Int = 0
    /**
     * Cache of the latest search results. It is replaced as a whole on each data event and cleared
     * on no-results, network loss or clearAllCollections; ldapList hands out this same list.
     */
    private var mDirectorySearchData: MutableList<LdapContactDataObject> = ArrayList()
    /**
     * Set true by connect and the Connecting state; cleared by the Disconnected state and by every
     * fireOnDirectoryListUpdated, so observers see it false when they are notified.
     */
    var isDataLoading = false

    /**
     * Client handle returned by CreateClient; every SDK call here passes it to address this
     * module's client.
     */
    private var mLdapHandle: Int = 0
    private val m_observableAdapter = SyncObservableDelegate<ILdapModuleObserver>()
    private var mStackManagerDisposable: Disposable
    /**
     * Mirrors the SDK state from onStateChanged; disconnect forces it to Disconnected, and connect
     * skips work while it is Connected.
     */
    private var mCurrentState = Ldap.LdapState.Disconnected
    /**
     * Last error, read by errorDataString; set by SDK error events and by connect when the server
     * setting is empty or the availability check fails.
     */
    private var mCurrentError = Ldap.LdapErrorType.NoError

    /**
     * Settings this module registers to observe in init; changes to them reach onSettingsChanged.
     */
    private val mObservedSettings = EnumSet.of(ESetting.LdapFilterFirstName, ESetting
            .LdapFilterLastName, ESetting.LdapFilterSoftphone, ESetting.LdapFilterJobTitle, ESetting
            .LdapFilterDepartment, ESetting.LdapFilterCity, ESetting.LdapFilterWorkPhone, ESetting
            .LdapFilterOfficePhone, ESetting.LdapFilterHomePhone, ESetting.LdapFilterMobilePhone, ESetting
            .LdapFilterEmail, ESetting.LdapFilterJabber)

    /**
     * Last text passed to setDirectorySearchString. It is rerun on reconnect and on filter
     * changes, and cleared when every filter is disabled.
     */
    private var lastSearchedQuery = ""
    /**
     * Pending server availability check from connect; disposed before a new check and on
     * disconnect, so a late result cannot call Connect afterwards.
     */
    private var mCheckServerAvailabilityDisposable: Disposable? = null

    private var mHandlerSipLdapHandler = object : SipLdapHandler.SipLdapHandlerAdapter() {
        override fun onStateChanged(api: SipLdapApi?, evt: Ldap.onStateChangedEvent) {
            Log.i(TAG, "onStateChanged state = " + evt.ldapState)
            mCurrentState = evt.ldapState
            // Connecting shows the loading state. Connected runs the last query again, so a
            // reconnect refreshes the list; with the initial empty query each enabled clause
            // becomes "(attr=*)".
            if (mCurrentState === Ldap.LdapState.Connecting) {
                isDataLoading = true
            } else if (mCurrentState === Ldap.LdapState.Disconnected) {
                isDataLoading = false
            } else if (mCurrentState === Ldap.LdapState.Connected) {
                setDirectorySearchString(lastSearchedQuery)
            }

        }

        // Builds a new result list from the event's entries and only then swaps it into the cache,
        // so observers never see a half-filled list.
        override fun onLdapData(api: SipLdapApi?, evt: Ldap.onLdapDataEvent) {
            Log.i(TAG, "onStateChanged state")
            val result = ArrayList<LdapContactDataObject>()
            for (eachResponce in evt.dataEntry) {
                Log.i(TAG, "============ LDAP DATA  =============== ")
                Log.i(TAG, "onStateChanged: DisplayName = " + eachResponce.displayName)
                Log.i(TAG, "onStateChanged: FirstName = " + eachResponce.firstName)
                Log.i(TAG, "onStateChanged: LastName = " + eachResponce.lastName)
                Log.i(TAG, "onStateChanged: Softphone = " + eachResponce.softphone)
                Log.i(TAG, "onStateChanged: JobTitle = " + eachResponce.jobTitle)
                Log.i(TAG, "onStateChanged: Department = " + eachResponce.department)
                Log.i(TAG, "onStateChanged: City = " + eachResponce.city)
                Log.i(TAG, "onStateChanged: WorkPhone = " + eachResponce.workPhone)
                Log.i(TAG, "onStateChanged: OfficePhone = " + eachResponce.officePhone)
                Log.i(TAG, "onStateChanged: HomePhone = " + eachResponce.homePhone)
                Log.i(TAG, "onStateChanged: MobilePhone = " + eachResponce.mobilePhone)
                Log.i(TAG, "onStateChanged: Email = " + eachResponce.email)
                Log.i(TAG, "onStateChanged: Jabber = " + eachResponce.jabber)
                val ldapData = LdapContactDataObject(eachResponce.displayName,
                        -1, eachResponce.firstName, eachResponce.lastName
                        , eachResponce.mobilePhone)

                // Optional fields are copied only when non-empty; empty values leave the object's
                // own defaults in place.
                if (!eachResponce.email.isEmpty()) {
                    ldapData.emailAddress = eachResponce.email
                }
                if (!eachResponce.officePhone.isEmpty()) {
                    ldapData.officePhoneNumber = eachResponce.officePhone
                }
                if (!eachResponce.workPhone.isEmpty()) {
                    ldapData.businessPhoneNumber = eachResponce.workPhone
                }
                if (!eachResponce.homePhone.isEmpty()) {
                    ldapData.homePhoneNumber = eachResponce.homePhone
                }
                if (!eachResponce.softphone.isEmpty()) {
                    ldapData.softphone = eachResponce.softphone
                }
                if (!eachResponce.department.isEmpty()) {
                    ldapData.department = eachResponce.department
                }
                if (!eachResponce.jabber.isEmpty()) {
                    ldapData.jabber = eachResponce.jabber
                }
                if (!eachResponce.jobTitle.isEmpty()) {
                    ldapData.jobTitle = eachResponce.jobTitle
                }
                if (!eachResponce.city.isEmpty()) {
                    ldapData.city = eachResponce.city
                }
                result.add(ldapData)
            }
            // Clearing and refilling the same list keeps any reference obtained from ldapList
            // pointing at the current results.
            mDirectorySearchData.clear()
            mDirectorySearchData.addAll(result)
            fireOnDirectoryListUpdated()
        }

        override fun onError(api: SipLdapApi?, evt: Ldap.onErrorEvent) {
            mCurrentError = evt.errorType
            // Connection and search errors tear the client down. disconnect also fires an update,
            // so the UI leaves the loading state and can show errorDataString.
            if (mCurrentError === Ldap.LdapErrorType.LdapConnectionError || mCurrentError === Ldap.LdapErrorType.LdapSearchError){
                disconnect()
            }

            // No results empties the cache rather than keeping the previous search's entries.
            if (mCurrentError === Ldap.LdapErrorType.LdapNoResults) {
                mDirectorySearchData.clear() // "there is no data" state
                fireOnDirectoryListUpdated()
            }
        }

    }

    init {

        // Each manager the observable emits re-creates the client and handle; an error from the
        // observable is rethrown as a RuntimeException.
        mStackManagerDisposable = SipStackManagerInstanceObservable.getObservable().subscribe({ manager ->
                    initLdapApi(manager)
                },
                {
                    throw RuntimeException(it)
                })
        settings.attachWeakObserver(this, mObservedSettings)
    }

    /**
     * Per-attribute filter toggles checked by onSettingsChanged and exposed through
     * ldapFilterList. LdapFilterDisplayName is not in it, so that filter never counts as enabled
     * there, although searches still use it.
     */
    private var listOfLdapFilters = arrayListOf(ESetting.LdapFilterFirstName, ESetting.LdapFilterLastName, ESetting.LdapFilterSoftphone, ESetting.LdapFilterJobTitle, ESetting.LdapFilterDepartment, ESetting.LdapFilterCity, ESetting.LdapFilterWorkPhone, ESetting.LdapFilterOfficePhone, ESetting.LdapFilterHomePhone, ESetting.LdapFilterMobilePhone, ESetting.LdapFilterEmail, ESetting.LdapFilterJabber)

    private fun initLdapApi(sipStackManager: SipStackManager) {
        // Creates the API object and client handle, then registers the event handler and network
        // observer; until this runs, mApi is uninitialised.
        mApi = SipLdapApi.get(sipStackManager.sipPhone)
        mLdapHandle = mApi.CreateClient()

        mApi.addHandler(mHandlerSipLdapHandler)
        BriaGraph.networkModule.attachWeakObserver(this)
    }

    /**
     * Force LDAP disconnect
     */
    fun disconnect() {
        // Cancels any pending availability check first, so a check that finishes later cannot
        // reconnect the client.
        mCheckServerAvailabilityDisposable?.dispose()
        mApi.Disconnect(mLdapHandle)
        mCurrentState = Ldap.LdapState.Disconnected
        // Notifying here clears isDataLoading and lets observers redraw with whatever the cache
        // holds.
        fireOnDirectoryListUpdated()
    }

    fun connect() {
        isDataLoading = true  //LDAP is a process that happen in background, but user should see loading UI state
        // When already Connected nothing more happens; otherwise any earlier check is dropped
        // before a new one starts.
        if (mCurrentState != Ldap.LdapState.Connected) {
            mCheckServerAvailabilityDisposable?.dispose()
            mCheckServerAvailabilityDisposable = isLdapServerAvailable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe( { b ->
                        Log.d(TAG, "Ldap server available: $b")
                        if (b) {
                            // Settings and the attribute map must reach the SDK before Connect,
                            // because the client connects with whatever was last applied.
                            applyDataSettings()
                            mApi.Connect(mLdapHandle)
                        } else {
                            mCurrentError = Ldap.LdapErrorType.LdapConnectionError
                            fireOnDirectoryListUpdated()
                        }
                    }, {
                        Log.w(TAG, "Check LDAP server availability error", it)
                        mCurrentError = Ldap.LdapErrorType.LdapConnectionError
                        fireOnDirectoryListUpdated()
                    })
        }
    }

    /**
     * Decides from the configuration alone: an empty LdapServer setting yields false, anything
     * else true, with no network probe.
     */
    private fun isLdapServerAvailable(): Single<Boolean> {
        return if (TextUtils.isEmpty(settings.getStr(ESetting.LdapServer)))
            Single.just(false)
        else
            Single.just(true)
    }

    /**
     * Disconnects and detaches the module from the LDAP API and network updates,
     * should be used as clean up to avoid memleaks
     */
    fun destroy() {
        // Stops taking new stack managers before tearing down. disconnect and removeHandler use
        // mApi, so initLdapApi must have run.
        mStackManagerDisposable.dispose()
        disconnect()
        mApi.removeHandler(mHandlerSipLdapHandler)
        BriaGraph.networkModule.detachObserver(this)
    }


    fun clearAllCollections() {
        mDirectorySearchData.clear()
        fireOnDirectoryListUpdated()
    }

    /**
     * Maps the last error to a string resource; NoError also maps to the no-results text, so an
     * empty list with no error reads as "no results".
     */
    val errorDataString: Int
        get() {
            return when (mCurrentError) {
                Ldap.LdapErrorType.LdapConnectionError -> R.string.tLdapConnectionError
                Ldap.LdapErrorType.LdapSearchError -> R.string.tLdapSearchError
                Ldap.LdapErrorType.LdapNoResults -> R.string.tNoResults
                Ldap.LdapErrorType.NoError -> R.string.tNoResults
            }
        }

    /**
     * Builds client settings from app settings: unknown encryption values fall back to None and
     * unknown certificate strategies to Hard.
     */
    private fun applyDataSettings() {
        val settings = Ldap.LdapClientSettings()

        val server = this.settings.getStr(ESetting.LdapServer)
        if (TextUtils.isEmpty(server)) {
            Log.e(TAG, "Bad ldap server setting")
            mCurrentError = Ldap.LdapErrorType.LdapConnectionError
            return
        }
        var encryption: Ldap.LdapEncryption
        when (this.settings.getStr(ESetting.LdapEncryption)) {
            "starttls" -> encryption = Ldap.LdapEncryption.Starttls
            "ldaps" -> encryption = Ldap.LdapEncryption.Ldaps
            else -> encryption = Ldap.LdapEncryption.None
        }

        val certSrot = when (this.settings.getStr(ESetting.LdapCertStrategy)) {
            "demand" -> Ldap.LdapCertStrategy.Demand
            "hard" -> Ldap.LdapCertStrategy.Hard
            "allow" -> Ldap.LdapCertStrategy.Allow
            "never" -> Ldap.LdapCertStrategy.Never
            else -> Ldap.LdapCertStrategy.Hard
        }
        // The LdapUseSSL flag upgrades only an unset or unknown encryption to Ldaps; an explicit
        // "starttls" stays as it is.
        if (encryption === Ldap.LdapEncryption.None && this.settings.getBool(ESetting.LdapUseSSL)) {
            encryption = Ldap.LdapEncryption.Ldaps
        }

        var ldapUrl = server
        if (!ldapUrl.startsWith("ldap://") && !ldapUrl.startsWith("ldaps://")) {
            if (encryption === Ldap.LdapEncryption.Ldaps) {
                ldapUrl = "ldaps://$ldapUrl"
            } else {
                ldapUrl = "ldap://$ldapUrl"
            }
        }

        val userName = this.settings.getStr(ESetting.LdapUserName)
        val password = this.settings.getStr(ESetting.LdapPassword)

        settings.userName = userName
        settings.password = password
        settings.serverUrl = ldapUrl
        settings.encryption = encryption
        settings.certStrategy = certSrot
        settings.connectionTimeout = 15

        mApi.ApplySettings(mLdapHandle, settings)

        // Each of these settings holds the directory attribute name for a contact field, which
        // addLdapFilterIfEnabled also uses in filters. The trim drops spaces and control
        // characters at both ends.
        val dataMap = Ldap.LdapDataMap()
        dataMap.setDisplayName(this.settings.getStr(ESetting.DisplayName).trim { it <= ' ' })
        dataMap.setFirstName(this.settings.getStr(ESetting.FirstName).trim { it <= ' ' })
        dataMap.setLastName(this.settings.getStr(ESetting.LastName).trim { it <= ' ' })
        dataMap.setMobilePhone(this.settings.getStr(ESetting.MobilePhone).trim { it <= ' ' })
        dataMap.setOfficePhone(this.settings.getStr(ESetting.OfficePhone).trim { it <= ' ' })
        dataMap.setEmail(this.settings.getStr(ESetting.Email).trim { it <= ' ' })
        dataMap.setWorkPhone(this.settings.getStr(ESetting.WorkPhone).trim { it <= ' ' })
        dataMap.setHomePhone(this.settings.getStr(ESetting.HomePhone).trim { it <= ' ' })
        dataMap.setSoftphone(this.settings.getStr(ESetting.Softphone).trim { it <= ' ' })
        dataMap.setDepartment(this.settings.getStr(ESetting.Department).trim { it <= ' ' })
        dataMap.setJabber(this.settings.getStr(ESetting.Jabber).trim { it <= ' ' })
        dataMap.setJobTitle(this.settings.getStr(ESetting.JobTitle).trim { it <= ' ' })
        dataMap.setCity(this.settings.getStr(ESetting.City).trim { it <= ' ' })

        mApi.SetDataMap(mLdapHandle, dataMap)
    }

    /**
     * Takes number as already sanitised, since only the stored numbers go through
     * Validator.getSanitizedPhoneNumber. With no displayName the first number match is returned;
     * otherwise the name must match case-insensitively.
     */
    fun getContact(number: String, displayName: String?): LdapContactDataObject? {

        /**
         * Collect all contacts matching the number first, then pick the one matching the display name.
         */
        val matchedContacts = ArrayList<LdapContactDataObject>()
        for (item in mDirectorySearchData) {
            if (item.softphone != null && Validator.getSanitizedPhoneNumber(item.softphone) == number
                    || item.mobile != null && Validator.getSanitizedPhoneNumber(item.mobile) == number
                    || item.homePhoneNumber != null && Validator.getSanitizedPhoneNumber(item.homePhoneNumber) == number
                    || item.businessPhoneNumber != null && Validator.getSanitizedPhoneNumber(item.businessPhoneNumber) == number
                    || item.officePhoneNumber != null && Validator.getSanitizedPhoneNumber(item.officePhoneNumber) == number) {

                matchedContacts.add(item)
            }
        }

        for (contact in matchedContacts) {
            // The name to compare is "first last" trimmed; for example "Ann" and "Lee" give "Ann
            // Lee". When both parts are blank, nickName is used instead.
            var fullName = (contact.getFirstName() + " " + contact
                    .lastName).trim { it <= ' ' }

            if (TextUtils.isEmpty(fullName))
                fullName = contact.nickName

            if (TextUtils.isEmpty(displayName) || displayName.equals(fullName, ignoreCase = true))
                return contact
        }

        return null

    }

    /**
     * Looks up a cached contact by nickName, ignoring case; a null key matches nothing, and the
     * first match in list order wins.
     */
    fun getContact(key: String?): LdapContactDataObject? {
        Log.d(TAG, "getLdapContactByKey $key")
        for (item in mDirectorySearchData) {
            if (item.nickName != null) {
                if (item.nickName.equals(key, ignoreCase = true)) {
                    return item
                }
            }
        }
        return null
    }

    val ldapList: List<LdapContactDataObject>
        get() = mDirectorySearchData

    val ldapFilterList: ArrayList<ESetting>
        get() = listOfLdapFilters

    fun attachWeakObserver(observer: ILdapModuleObserver) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    fun detachObserver(observer: ILdapModuleObserver) {
        m_observableAdapter.detachObserver(observer)
    }

    private fun notifyObserver(notification: INotificationAction<ILdapModuleObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }

    private fun fireOnDirectoryListUpdated() {
        isDataLoading = false
        notifyObserver(INotificationAction<ILdapModuleObserver> { observer -> observer.onDirectoryListUpdated() })
    }

    /**
     * Builds an OR of "(attribute=text*)" clauses over every enabled field with a configured
     * attribute, optionally ANDs it with the base filter, and sends it to the SDK. The query is
     * stored first so reconnects and settings changes can rerun it.
     */
    fun setDirectorySearchString(searchString: String) {
        Log.d(TAG, "setDirectorySearchString $searchString")
        lastSearchedQuery = searchString

        val peopleCatalogBaseDN = settings.getStr(ESetting.LdapRootDN)
        var searchBaseDN = settings.getStr(ESetting.LdapSearchBaseDN)
        // A base filter wrapped in one pair of parentheses loses them here, so it can be
        // re-wrapped below; "(objectClass=person)" becomes "objectClass=person".
        searchBaseDN = removeParenthesesIfExists(searchBaseDN)

        val scopeSetting = settings.getInt(ESetting.LdapSearchScope)

        Log.d(TAG, "scope setting is $scopeSetting")

        var scope: Ldap.LdapSearchScope
        // The scope setting must be 0 to 3; any other value throws IllegalArgumentException before
        // a search is sent.
        when (scopeSetting) {
            0 -> scope = Ldap.LdapSearchScope.Base
            1 -> scope = Ldap.LdapSearchScope.OneLevel
            2 -> scope = Ldap.LdapSearchScope.SubTree
            3 -> scope = Ldap.LdapSearchScope.Children
            else -> throw IllegalArgumentException("LdapSearchScope invalid = $scopeSetting")
        }

        val isTwoWordSearch = searchString.contains(" ")
        var innerWildcardSearch = ""

        // For "Smith John", firstWord is "Smith" and innerWildcardSearch is "John* Smith", giving
        // an extra display-name clause "(cn=John* Smith*)" when the display-name attribute is cn.
        if (isTwoWordSearch) {
            //Assume that two-parts string is LASTNAME [space] FIRSTNAME
            val firstWord = searchString.substring(0, searchString.indexOf(" "))
            innerWildcardSearch = searchString.substring(searchString.indexOf(" ") + 1) + "* " + firstWord
        }

        // Reset before the clauses are built, because each clause that is added increments it.
        mTotalFilters = 0
        var searchQuery = addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName, ESetting.DisplayName, searchString)

        if (isTwoWordSearch) {
            searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName, ESetting.DisplayName, innerWildcardSearch)
        }

        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterFirstName, ESetting.FirstName, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterLastName, ESetting.LastName, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterSoftphone, ESetting.Softphone, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterJobTitle, ESetting.JobTitle, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterDepartment, ESetting.Department, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterCity, ESetting.City, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterWorkPhone, ESetting.WorkPhone, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterOfficePhone, ESetting.OfficePhone, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterHomePhone, ESetting.HomePhone, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterMobilePhone, ESetting.MobilePhone, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterEmail, ESetting.Email, searchString)
        searchQuery += addLdapFilterIfEnabled(ESetting.LdapFilterJabber, ESetting.Jabber, searchString)

        // With a base filter, the clauses are ANDed with it. For example, "objectClass=person"
        // gives "(&(objectClass=person)(|(cn=ann*)(sn=ann*)))". A base filter containing "&" is
        // spliced in directly. Without a base filter, a single clause is sent unwrapped, and two
        // or more are ORed together in one clause.
        if (!TextUtils.isEmpty(searchBaseDN)) {
            // A base filter such as "(&(objectClass=person)(ou=x))" was stripped to
            // "&(objectClass=person)(ou=x)", so splicing yields
            // "(&(objectClass=person)(ou=x)(|...))", one AND with the OR clause as its last term.
            if (searchBaseDN.contains("&")) {
                searchQuery = "($searchBaseDN(|$searchQuery))"
            } else {
                searchQuery = "(&($searchBaseDN)(|$searchQuery))"
            }


        } else if (mTotalFilters > 1) {
            searchQuery = "(|$searchQuery)"
        }

        if (mApi == null) {
            Log.d(TAG, "api is not initialise")
            return
        }
        Log.d(TAG, "searchPattern: $searchQuery")
        mApi.Search(mLdapHandle, searchQuery, peopleCatalogBaseDN, scope, 15, 0, false)
    }

    /**
     * Returns one filter clause, or "" when the toggle is off or no attribute name is set. A
     * needle without "*" gets a trailing wildcard: "ann" on cn gives "(cn=ann*)", while "an*n"
     * gives "(cn=an*n)".
     */
    private fun addLdapFilterIfEnabled(ldapFilter: ESetting, ldapFilterValue: ESetting, needle: String): String {
        val wildcard = if (!needle.contains("*")) "*)" else ")"
        if (!settings.getBool(ldapFilter)
                || TextUtils.isEmpty(settings.getStr(ldapFilterValue))) {
            return ""
        }
        // Escape filter special characters, keeping '*' as wildcard
        val escapedNeedle = needle.replace("\\", "\\5c").replace("(", "\\28")
                .replace(")", "\\29").replace("\u0000", "\\00")
        mTotalFilters++
        return "(" + settings.getStr(ldapFilterValue) + "=" + escapedNeedle + wildcard
    }

    /**
     * Strips one outer pair only when the whole string starts with "(" and ends with ")" around at
     * least one character.
     */
    private fun removeParenthesesIfExists(input: String): String {
        if (input.matches("\\(.+\\)".toRegex())) {
            return input.substring(1, input.length - 1)
        }
        return input
    }

    fun lastSearchedQuery(): String {
        return lastSearchedQuery
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
    }

    /**
     * The cache is emptied before disconnect fires its update, so observers see an empty list.
     */
    override fun onNetworkDisconnected() {
        mDirectorySearchData.clear()
        disconnect()
    }

    /**
     * Only acts when both the feature and LDAP itself are enabled. With no filter toggles on, it
     * clears the query and the cache; otherwise each changed toggle in listOfLdapFilters reruns
     * the stored query once.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (isLdapFullEnabled) {
            val enabledFilters = ArrayList<ESetting>()
            for (ldapFilter in listOfLdapFilters) {
                if (settings.getBool(ldapFilter)) {
                    enabledFilters.add(ldapFilter)
                }
            }

            if (enabledFilters.size == 0) {
                lastSearchedQuery = ""
                clearAllCollections()
                return
            }

            for (ldapFilter in listOfLdapFilters) {
                if (changedSettings.contains(ldapFilter)) {
                    setDirectorySearchString(lastSearchedQuery)
                }
            }
        }
    }

    /**
     * Both flags must be true for settings changes to have any effect here.
     */
    private val isLdapFullEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureLdap) && settings.getBool(ESetting.LdapEnabled)
}
