/*
 * Builds the ordered list of contact tabs, tracks which tab is active, and keeps each tab's
 * visibility flag in step with settings and account registration. The constructor fills the list
 * from one of two layouts, chosen by the FeatureGenband setting. It then registers itself as an
 * observer of settings, of the settings owner and of account state. Changes to settings or to the
 * SIP channel update the visibility flags and then push the active tab through a serialized
 * subject for the UI to redraw. When the settings owner changes, the list is rebuilt and the
 * sub-filter is reset.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.providers.BuddyRequestDataProvider
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.ArrayList
import java.util.EnumSet

class ContactTabManager(private val context: Context, private val settings: Settings, private val accounts: IAccounts, private val pushToTalk: PushToTalk, buddyRequests: BuddyRequests) : ISettingsObserver, ISettingsOwnerObserver, IAccountObserver {

    /**
     * Values for subFilterType; reInit always puts it back to SUBTYPE_ALL.
     */
    val SUBTYPE_ALL: Int = 0
    val SUBTYPE_ONLINE: Int = 1
    private var mTabList: ArrayList<ContactTabItem>? = null
    /**
     * Set by whichever initializer runs, so it is always assigned before init finishes and
     * activeTab can be read safely afterwards.
     */
    private lateinit var mActiveTab: ContactTabItem
    /**
     * Subscribers only receive tabs emitted after they subscribe; toSerialized serializes onNext
     * calls arriving from different observer callbacks.
     */
    val updateTabVisibilityObservable: Subject<ContactTabItem> = PublishSubject.create<ContactTabItem>().toSerialized()
    var subFilterType : Int = SUBTYPE_ALL
    /**
     * Only these settings reach onSettingsChanged; a change to FeatureX or FeatureGenband alone
     * does not update the tabs until the owner changes.
     */
    private val mObservedSettings: EnumSet<ESetting> = EnumSet.of(ESetting.FeatureImps, ESetting.ImPresence, ESetting.LdapEnabled)
    private var mBuddyRequestDataProvider: BuddyRequestDataProvider

    init {
        // The list must exist before initializeTabs, and observers are attached only after the
        // tabs are built, so callbacks always find a populated list.
        mTabList = ArrayList<ContactTabItem>()
        initializeTabs()
        mBuddyRequestDataProvider = BuddyRequestDataProvider(buddyRequests)
        settings?.attachWeakObserver(this, mObservedSettings)
        settings.attachWeakOwnerObserver(this)
        accounts.attachStateObserver(this)
    }

    /**
     * Clearing and rebuilding replaces every tab object and resets the active tab, so any earlier
     * selection or visibility change is lost.
     */
    fun initializeTabs() {
        mTabList?.clear()
        if (isGenbandFeature()) {
            initializeGenbandTabs()
        } else {
            initializeGenericTabs()
        }
    }

    fun reInit() {
        initializeTabs()
        subFilterType = SUBTYPE_ALL
    }

    private fun initializeGenbandTabs() {
        // Genband order is Contacts, Friends, Directory, Favorites, and Contacts becomes active.
        val contactsItem = ContactTabItem(EContactsFilterType.CONTACTS, R.string.tSwitchToContacts, false, false, false, EScreenList.CONTACT_TAB_SCREEN, null, false,false, true)
        mTabList?.add(contactsItem)

        var item: ContactTabItem = ContactTabItem(EContactsFilterType.FRIENDS, R.string.tFriends, true, false, false, EScreenList.FRIEND_TAB_SCREEN, null, false,false, true)
        mTabList?.add(item)

        val account: Account? = accounts.getAccount(AccountsFilter.SIP)

        // Directory starts visible only if the SIP account is already Registered;
        // onChannelStateChanged updates it later.
        item = ContactTabItem(EContactsFilterType.DIRECTORY, R.string.tDirectory, false, false, false, EScreenList.REMOTE_TAB_SCREEN, null, true,true, account!!.state === ERegistrationState.Registered)
        mTabList?.add(item)

        item = ContactTabItem(EContactsFilterType.FAVORITES, R.string.tFavorites, false, false, false, EScreenList.FAVORITE_TAB_SCREEN, null, false,false, true)
        mTabList?.add(item)

        mActiveTab = contactsItem
    }

    private fun initializeGenericTabs() {
        var item: ContactTabItem

        // This one flag decides both ends of the list: PTT goes first when channels are on, and
        // Favorites goes last only when they are off.
        val channelsEnabled = pushToTalk.areChannelsEnabled
        if (channelsEnabled) {
            item = ContactTabItem(EContactsFilterType.PTT, R.string.tPttChannels, false, false, false, EScreenList.PTT_TAB_SCREEN, null, false,false, true)
            mTabList?.add(item)
        }

        if (Settings.get(context).getBool(ESetting.FeatureX)) {
            // The tab is added whenever FeatureX is on, but it is only visible when
            // calculateForTeamsTabVisibility also passes.
            item = ContactTabItem(EContactsFilterType.TEAM, R.string.tSwitchToTeamTab, true, false, false, EScreenList.TEAMS_TAB_SCREEN, null, false, false, calculateForTeamsTabVisibility(), R.drawable.contacts_screen_tab_team)
            mTabList?.add(item)
        }

        // A drawable of 0 means no team-style icon when the teams feature is off.
        item = ContactTabItem(EContactsFilterType.CONTACTS, R.string.tSwitchToContacts, false, false, false, EScreenList.CONTACT_TAB_SCREEN, null, false, false, true, if (isTeamsFeature()) R.drawable.team_tab_contact_selector else 0)
        mTabList?.add(item)

        item = ContactTabItem(EContactsFilterType.BUDDIES, R.string.tSwitchToBuddies, true, true, false, EScreenList.BUDDY_TAB_SCREEN, null, false,false, calculateForBuddyTabVisibility(), if (isTeamsFeature()) R.drawable.team_tab_buddies_selector else 0)
        mTabList?.add(item)

        if(BriaGraph.broadWorksModule.isBroadworksFullEnabled){
            // BroadWorks and LDAP share the tDirectory label and REMOTE_TAB_SCREEN, and both can
            // be present; each visibility value repeats the condition that added it, so it starts
            // true.
            item = ContactTabItem(EContactsFilterType.BROADWORKS, R.string.tDirectory, false, false, true, EScreenList.REMOTE_TAB_SCREEN, null, true,false, BriaGraph.broadWorksModule.isBroadworksFullEnabled)
            mTabList?.add(item)
        }

        if (isLdapFeature()) {
            item = ContactTabItem(EContactsFilterType.LDAP, R.string.tDirectory, false, false, true, EScreenList.REMOTE_TAB_SCREEN, null, true, false, isLdapFeature())
            mTabList?.add(item)
        }

        if(!channelsEnabled) {
            item = ContactTabItem(EContactsFilterType.FAVORITES, R.string.tFavorites, false, false, false, EScreenList.FAVORITE_TAB_SCREEN, null, false, false, true, if (isTeamsFeature()) R.drawable.team_tab_favorite_selector else 0)
            mTabList?.add(item)
        }

        // Contacts is always added, so the list is never empty here; the active tab is PTT if
        // channels are on, else Team if FeatureX is on, else Contacts.
        mActiveTab = mTabList!!.first()
    }

    val allTabList: ArrayList<ContactTabItem>?
        get() = mTabList

    /**
     * Each tag is added at most once per layout, so at most one tab matches; an unknown tag leaves
     * the active tab unchanged.
     */
    fun setActiveTab(activeTab: EContactsFilterType) {
        mTabList?.forEach { item -> if (item.tagName == activeTab) {mActiveTab = item } }
    }

    /**
     * Only the presence of the key matters, not its value; a null bundle or a missing key changes
     * nothing.
     */
    fun setActiveTab(data: Bundle?) {
        if (data != null) {
            if (data.containsKey("INTENT_NOTIFICATION_NEW_BUDDY_REQUEST")) {
                if (isGenbandFeature()) {
                    setActiveTab(EContactsFilterType.FRIENDS)
                } else {
                    setActiveTab(EContactsFilterType.BUDDIES)
                }
            }
        }
    }

    val activeTab: ContactTabItem
        get() = mActiveTab

    /**
     * Returns null for tags the current layout never adds, such as TEAM in the Genband layout.
     */
    fun getContactTabItem(tagName: EContactsFilterType): ContactTabItem? {
        return mTabList?.firstOrNull() { i -> i.tagName == tagName }
    }

    private fun isLdapFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureLdap) && Settings.get(context).getBool(ESetting.LdapEnabled)
    }

    private fun isTeamsFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureX);
    }

    private fun isGenbandFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureGenband);
    }

    /**
     * Only the flag is changed; callers emit on the subject themselves so the UI redraws.
     */
    fun setTabVisibility(tag: EContactsFilterType, value: Boolean) {
        allTabList!!.forEach { item ->
            if (item?.tagName == tag) {
                item.visibility = value
            }
        }
    }

    /**
     * Example: FeatureX on, IMPS feature present and enabled, and one XMPP account marked
     * Hardwired gives true; if any of the three fails, the result is false.
     */
    fun calculateForTeamsTabVisibility(): Boolean {
        val isCollaborationEnabled: Boolean = ImpsUtils.isImpsFeatureEnabled() && ImpsUtils.isImpsEnabled()
        val hardwiredAccounts = Accounts.get(context).getAccounts(AccountsFilter.XMPP).filter { h -> h.getBool(EAccountSetting.Hardwired) }.any()
        val isXThemed = Settings.get(context).getBool(ESetting.FeatureX)

        return isXThemed && hardwiredAccounts && isCollaborationEnabled
    }

    /**
     * With FeatureX off, the result is just whether IMPS is both featured and enabled.
     */
    fun calculateForBuddyTabVisibility(): Boolean {
        val isCollaborationEnabled: Boolean = ImpsUtils.isImpsFeatureEnabled() && ImpsUtils.isImpsEnabled()
        var res: Boolean = isCollaborationEnabled
        val isBristolThemed = Settings.get(context).getBool(ESetting.FeatureX)
        // Example: with collaboration on, a single hardwired XMPP account and no SIP IM-presence
        // account gives false; adding a second XMPP account, or a SIP account with IsIMPresence,
        // makes it true.
        if (isBristolThemed) {
            val isPresenceEnabled = Accounts.get(context).getAccounts(AccountsFilter.XMPP)
            val hardwiredAccounts = Accounts.get(context).getAccounts(IAccountsFilter { account: Account -> account.type === EAccountType.Sip && account.getBool(EAccountSetting.IsIMPresence) })
            // Visible when there are XMPP accounts other than a single hardwired one, or SIP accounts with IM presence
            res = isCollaborationEnabled && (!(isPresenceEnabled.size == 1 && isPresenceEnabled.get(0).getBool(EAccountSetting.Hardwired) || isPresenceEnabled.isEmpty()) || !hardwiredAccounts.isEmpty())
        }
        return res
    }

    override fun onUpdateRequested(account: Account?, set: Set<EAccountSetting>?) {

    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
    }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        // Only the Genband layout has a DIRECTORY tab, and only the SIP channel of a SIP account
        // is considered.
        if (isGenbandFeature()) {
            if (account.type == EAccountType.Sip && channel.channel === ERegistrationChannel.Sip) {
                // Any SIP state other than Registered, including intermediate states, hides
                // Directory.
                if (state === ESipRegistrationState.Registered) {
                    setTabVisibility(EContactsFilterType.DIRECTORY, true)
                } else {
                    setTabVisibility(EContactsFilterType.DIRECTORY, false)
                }
                // Emits even when the visibility did not actually change.
                updateTabVisibilityObservable.onNext(activeTab)
            }
        }
    }

    /**
     * Returns the same subject as updateTabVisibilityObservable.
     */
    val updatedTabObserver: Subject<ContactTabItem>
        get() = updateTabVisibilityObservable

    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        // The two checks are independent, so a change to both groups emits twice; in the Genband
        // layout no tab matches, but the emission still happens.
        if (changedSettings.contains(ESetting.FeatureImps) || changedSettings.contains(ESetting.ImPresence)) {
            setTabVisibility(EContactsFilterType.BUDDIES, calculateForBuddyTabVisibility())
            setTabVisibility(EContactsFilterType.TEAM, calculateForTeamsTabVisibility())
            updateTabVisibilityObservable.onNext(activeTab)
        }
        if (changedSettings.contains(ESetting.LdapEnabled)) {
            // Hiding LDAP does not remove the tab; reappearing requires FeatureLdap as well as
            // LdapEnabled.
            setTabVisibility(EContactsFilterType.LDAP, isLdapFeature())
            updateTabVisibilityObservable.onNext(activeTab)
        }
    }

    override fun onOwnerChanged() {
        // reInit does not emit on the subject, so listeners are not notified of the rebuilt list
        // here.
        reInit()
    }

    /**
     * Hidden tabs are included, so indices match positions in allTabList, not visible positions.
     */
    fun getTabsScreen(): Array<IScreenEnum> {
        val screenList: ArrayList<IScreenEnum> = ArrayList()
        allTabList!!.forEach { i -> screenList.add(i.screen) }
        return screenList.toTypedArray()
    }

    /**
     * Because BroadWorks and LDAP share REMOTE_TAB_SCREEN, this returns the earlier of the two; it
     * returns -1 if no tab uses the screen.
     */
    fun findIndex(screen: IScreenEnum): Int {
        return getTabsScreen().indexOf(screen)
    }
}
