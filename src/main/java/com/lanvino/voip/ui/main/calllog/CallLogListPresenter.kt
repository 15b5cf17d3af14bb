/*
 * Shows the call log as a list of groups, each group being a run of consecutive call-log rows
 * (regular or push-to-talk) with the same remote party. For each group it decides which menu
 * actions are allowed. It carries those actions out through the phone, account, collaboration,
 * call-blocking and PTT controllers, or by firing presenter events that the view turns into
 * screens, toasts and messages. Group state lives in the inherited grouped list. On phones a group
 * is opened by inserting its child rows right after it; on tablets it is marked selected and its
 * details are shown. After each subscribe, a 100 ms timer re-applies that open state on the main
 * thread. Deletes and file removals run as Rx streams kept in one composite disposable, which
 * onDestroy disposes.
 */
package com.lanvino.voip.ui.main.calllog

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.AndFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.phone.CallBlockingItem
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

open class CallLogListPresenter : CallLogAbstractPresenter() {

    /**
     * Collects every subscription this presenter starts: the focus timer, database deletes and
     * recording-file deletes. onDestroy disposes it, which cancels any of them still pending, and
     * anything added afterwards is disposed right away.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * These controller properties have getters, not stored fields, so each use reads whatever the
     * graph holds at that moment.
     */
    private val settings: Settings
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController

    private val videoController: VideoController
        get() = BriaGraph.videoController

    private val licenseController: LicenseController
        get() = BriaGraph.licenseController

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations

    private val pushToTalk: PushToTalk
        get() = BriaGraph.pushToTalk

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing after super stops the focus timer and any pending delete callbacks once the
        // presenter is torn down.
        mCompositeDisposable.dispose()
    }

    override fun onSubscribe() {
        super.onSubscribe()

        // Waits 100 ms on the computation scheduler, then calls handleFocusGroup on the main
        // thread, where the list events are fired. Errors go to CrashInDebug instead of being
        // thrown.
        mCompositeDisposable += Single.timer(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { handleFocusGroup() },
                        { CrashInDebug.with(TAG, it) }
                )
    }

    override val title: String get() {
        return getString(R.string.tCallLog)
    }

    /**
     * Only the call-reminder keys in the new config are acted on; every other entry is ignored
     * here.
     */
    override fun onScreenNewConfig(newConfig: Bundle?) {
        handleCallReminder(newConfig)
    }

    /**
     * Each delete flag depends only on whether the grouped list has rows, except the conference
     * variant, which also needs collaboration to be available.
     */
    val isMenuDeleteAllEnabled: Boolean
        get() = mGroupedList.isNotEmpty()

    val isMenuDeleteMissedEnabled: Boolean
        get() = mGroupedList.isNotEmpty()

    val isMenuDeleteConferenceEnabled: Boolean
        get() = mGroupedList.isNotEmpty() && collaborationController.isCollabAvailable

    val isMenuDeleteEnabled: Boolean
        get() = mGroupedList.isNotEmpty()

    /**
     * Returns false when there is no group item at the position, and for anonymous callers, since
     * they have no number to dial.
     */
    fun isMenuCallEnabled(position: Int): Boolean {
        val group = getGroupItemAt(position)
        return group != null && !group.isAnonymous()
    }

    /**
     * Adding a contact needs a real, non-conference, non-voicemail party with a non-empty contact
     * number and no local contact yet. isMenuUpdateContactEnabled reuses exactly this rule.
     */
    open fun isMenuAddContactEnabled(position: Int): Boolean {
        val group = getGroupItemAt(position)

        return (group != null
                && !group.isAnonymous()
                && !group.isConference()
                && !group.isVoiceMail()
                && group.getNumberForContacts().isNotEmpty()
                && !group.isLocalContactExists())
    }

    /**
     * Returns false when there is no group at the position, otherwise whether a local contact
     * exists.
     */
    fun isMenuViewContactEnabled(position: Int): Boolean {
        val group = getGroupItemAt(position)

        return group?.let {
            it.isLocalContactExists()
        } ?: false
    }

    open fun isMenuUpdateContactEnabled(position: Int): Boolean {
        return isMenuAddContactEnabled(position)
    }

    /**
     * Two routes enable SMS, and both need the IMPS license. In the first, the global Sms setting
     * and the group's own account's IsSMS are both on. In the second, FeatureSMSApi is on and at
     * least one SmsApi account has IsSMS set. Example: global Sms off, FeatureSMSApi on, one
     * SmsApi account with IsSMS gives true. The group's account must still exist even when only
     * the second route applies.
     */
    fun isMenuSendSmsEnabled(position: Int): Boolean {
        val group = getGroupItemAt(position) ?: return false

        if (group.isAnonymous()) {
            return false
        }

        val account = accounts.getAccount(group.accountId) ?: return false

        val isLicensedForImps = licenseController.checkFeature(EFeature.IMPS)
        val isSMSEnabledInAccount = (settings.getBool(ESetting.Sms) && account.getBool(EAccountSetting.IsSMS))
        val isServiceAccountAvailable = accounts.getAccounts {
            it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS)
        }.isNotEmpty()
        val isSMSApiEnabledInAccount = (settings.getBool(ESetting.FeatureSMSApi) && isServiceAccountAvailable)

        return isLicensedForImps && (isSMSEnabledInAccount || isSMSApiEnabledInAccount)
    }

    /**
     * IM needs an existing local contact and the IMPS license. The global ImPresence setting must
     * be on, and the account must be XMPP or have IsIMPresence set. A voicemail row whose number
     * equals the account's VMNumber with its domain stripped is excluded.
     */
    open fun isMenuSendImEnabled(position: Int): Boolean {
        val group = getGroupItemAt(position) ?: return false

        if (group.isAnonymous() || !group.isLocalContactExists()) {
            return false
        }

        val account = accounts.getAccount(group.accountId) ?: return false

        val isLicensedForImps = licenseController.checkFeature(EFeature.IMPS)
        val isImpsEnabledInGlobalSettings = settings.getBool(ESetting.ImPresence)
        val isImpsEnabledInAccount = (account.type == EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))
        val isVoiceMailItem = group.isVoiceMail() && group.number == (SipAddressUtils.removeDomain(account.getStr(EAccountSetting.VMNumber)))

        return isLicensedForImps && isImpsEnabledInGlobalSettings && isImpsEnabledInAccount && !isVoiceMailItem
    }

    /**
     * Needs the plain call rule first. The account falls back to the primary one when the group's
     * account is gone. The video entry is hidden when the account has AlwaysOfferVideo set, when
     * video is off for the account, and for a voicemail row matching the account's VMNumber.
     */
    fun isMenuVideoCallEnabled(position: Int): Boolean {
        if (!isMenuCallEnabled(position)) {
            return false
        }

        val group = getGroupItemAt(position) ?: return false

        val account = accounts.getAccount(group.accountId)
                ?: accounts.getPrimaryAccount()
                ?: return false

        val isVoiceMailItem = group.isVoiceMail()
                && group.number == (SipAddressUtils.removeDomain(account.getStr(EAccountSetting.VMNumber)))

        return videoController.isVideoEnabled(account) && !account.getBool(EAccountSetting.AlwaysOfferVideo) && !isVoiceMailItem
    }

    /**
     * Branding can hide transfer entirely. Otherwise it needs a non-anonymous, non-conference
     * group and no running conference call. It also needs exactly one call in the eInCall state,
     * and is checked last against DisableCallTransfer. Example: two active calls gives false,
     * whatever the settings.
     */
    open fun isMenuTransferCallEnabled(position: Int): Boolean {
        if (ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden) {
            return false
        }

        val group = getGroupItemAt(position)

        if (group == null || collaborationController.hasConferenceCall() || group.isConference()) {
            return false
        }

        if (group.isAnonymous()) {
            return false
        }

        return when {
            phoneCtrl.callCount != 1 -> false
            phoneCtrl.phoneState != IPhoneCtrlEvents.EPhoneState.eInCall -> false
            else -> !settings.getBool(ESetting.DisableCallTransfer)
        }
    }

    fun isMenuPrefixCallEnabled(position: Int): Boolean {
        // Prefix calling is a global phone-controller flag combined with the ordinary call rule
        // for the group.
        return phoneCtrl.isPrefixCallingEnabled && isMenuCallEnabled(position)
    }

    fun isMenuConferenceCallEnabled(position: Int): Boolean {
        // The plain and hosted conference entries exclude each other: when the group is hosted,
        // only the hosted entry is enabled.
        return collaborationController.isCollabAvailable() && !isMenuHostedConferenceCallEnabled(position)
    }

    fun isMenuHostedConferenceCallEnabled(position: Int): Boolean {
        return collaborationController.isCollabAvailable() && (getGroupItemAt(position)?.hostedCollab ?: false)
    }

    fun isMenuOnlyConferenceRelatedActionsAllowed(position: Int): Boolean {
        val group = getGroupItemAt(position) ?: return false
        return group.isConference()
    }

    fun isPttGroup(position: Int): Boolean {
        // A position with no group item gives null here, which differs from DEFAULT, so it is
        // reported as a PTT group.
        return getGroupItemAt(position)?.type != GroupType.DEFAULT
    }

    /**
     * Block and unblock share every condition except the shouldAddCallBlockingItem test, which one
     * requires and the other negates. So for a given group at most one of them is enabled.
     */
    fun isMenuBlockOperationAllow(position: Int): Boolean {
        val group = getGroupItemAt(position)
        return group != null
                && settings.getBool(ESetting.CallBlockingFeature)
                && settings.getBool(ESetting.SupportsCallBlockUserEntries)
                && BriaGraph.callBlockerHelper.shouldAddCallBlockingItem(group.getNumberWithDomain())
                && !group.isAnonymous()
                && !group.isVoiceMail()
    }

    fun isMenuUnBlockOperationAllow(position: Int): Boolean {
        val group = getGroupItemAt(position)
        return group != null
                && settings.getBool(ESetting.CallBlockingFeature)
                && settings.getBool(ESetting.SupportsCallBlockUserEntries)
                && !BriaGraph.callBlockerHelper.shouldAddCallBlockingItem(group.getNumberWithDomain())
                && !group.isAnonymous()
                && !group.isVoiceMail()
    }

    /**
     * CALL LOG MENU LOGIC OPERATIONS
     */
    fun onMenuDeleteAll() {
        // With PTT on, the regular and PTT logs are cleared together through merge. The merged
        // completable ends with an error as soon as either delete fails. With PTT off, only the
        // regular log is cleared.
        val deleteStream = if (isPttOn) {
            Completable.merge(listOf(
                mCallLogApi.deleteAll().ignoreElement(),
                pttCallLog.deleteAll(),
            ))
        } else mCallLogApi.deleteAll().ignoreElement()

        mCompositeDisposable += deleteStream
                .subscribe(
                        { Log.w(TAG, "DELETE ALL entities from DB finished successfully") },
                        { error -> Log.w(TAG, "DELETE ALL entities from DB error", error) }
                )
    }

    fun onMenuDeleteMissed() {
        // On the regular log, "missed" covers both MISSED and BLOCKED rows; on the PTT log, only
        // the MISSED type is removed.
        val deleteStream = if (isPttOn) {
            Completable.merge(listOf(
                mCallLogApi.delete(CallType.MISSED, CallType.BLOCKED).ignoreElement(),
                pttCallLog.deleteAllByType(PttCallType.MISSED),
            ))
        } else mCallLogApi.delete(CallType.MISSED, CallType.BLOCKED).ignoreElement()

        mCompositeDisposable += deleteStream
                .subscribe(
                        { Log.w(TAG, "DELETE MISSED entity from DB finished successfully") },
                        { error -> Log.w(TAG, "DELETE MISSED entities from DB error", error) }
                )
    }

    fun onMenuDeleteConference() {
        // Removes both conference kinds, plain and hosted, from the regular log only; PTT rows are
        // left alone.
        mCompositeDisposable += mCallLogApi.delete(CallType.CONFERENCE, CallType.CONFERENCE_HOSTED).subscribeBy(
                onError = { error -> Log.w(TAG, "DELETE CONFERENCE entities from DB error", error) },
                onSuccess = { Log.w(TAG, "DELETE CONFERENCE entities from DB finished successfully") }
        )
    }

// ----------------- // MENU ACTIONS // ----------------- //

    fun getContextMenuTitle(position: Int): String {
        val group = getGroupItemAt(position)
        // Falls back to an empty title when there is no group or it has no display name.
        return (group?.displayName) ?: ""
    }

    fun onMenuDelete(position: Int) {
        val group = getGroupItemAt(position)
        group?.let {
            // Each child row becomes an entity carrying only its id (converted to Long), its call
            // type and its external id. These entities are what delete receives.
            val groupItemsIds = it.items.map { callLogContentItem ->
                val entityIdLong = callLogContentItem.id.toLong()
                val entityMappedCallType = callLogContentItem.callType
                val entityExternalId = callLogContentItem.externalId
                CallLogEntity(id = entityIdLong, callType = entityMappedCallType, externalId = entityExternalId)
            }

            // Recording names are gathered before either delete starts. Null and empty names are
            // skipped, so the later non-null assertion holds.
            val recordedFileNames = it.items.asSequence()
                    .filter { item -> !item.recordFileName.isNullOrEmpty() }
                    .map { item -> item.recordFileName!! }
                    .toList()

            // deleting data from data base
            mCompositeDisposable += mCallLogApi.delete(groupItemsIds).subscribeBy(
                    onError = { error -> Log.w(TAG, "DELETE entities from DB error", error) },
                    onSuccess = { Log.w(TAG, "DELETE entities from DB finished successfully") }
            )

            // deleting file from device
            mCompositeDisposable += Completable.fromAction {
                // The database delete and the file delete are independent streams, so a failure in
                // one does not stop the other. Files are removed on the io scheduler; if a
                // deleteFile call throws, the remaining names are skipped and the error is logged.
                recordedFileNames.forEach { fileName ->
                    RecordingUtils.deleteFile(context, fileName)
                }
            }.subscribeOn(Schedulers.io()).subscribeBy(
                    onError = { error -> Log.w(TAG, "DELETE recorded files error", error) },
                    onComplete = { Log.w(TAG, "DELETE recorded files finished successfully") }
            )
        }
    }

    fun deletePttCall(position: Int) {
        // PTT child rows are deleted one by one by their id through flatMapCompletable. The first
        // failing delete ends the stream with the error logged below.
        getPttGroupItemAt(position)?.let { group ->
            mCompositeDisposable += Observable.fromIterable(group.items).doOnNext {
                Log.d(TAG, "DELETING ptt call log $it")
            }.flatMapCompletable {
                pttCallLog.deleteById(it.id.toLong())
            }.subscribe(
                    { Log.d(TAG, "DELETED ptt group from db") },
                    { e ->
                        Log.e(TAG, "DELETED ptt group stream", e)
                    }
            )


        }
    }

    fun onMenuCall(position: Int) {
        // The analytics click is reported even when there is no group or the call attempt shows an
        // error.
        callNumber(getGroupItemAt(position), CallAction.AudioCall)
        BIAnalytics.get().reportUIClick("dial-from-CallLog-listing")
    }

    fun onMenuAddContact(position: Int) {
        val group = getGroupItemAt(position) ?: return

        val phoneType = group.getPhoneTypeForContacts()
        // Only phone type 2 passes the bare number; every other type passes the number with its
        // domain.
        val phoneNumber = if (phoneType == 2) group.number else group.getNumberWithDomain()
        val displayName = group.getRemoteName() ?: ""

        // The capacity of 5 matches the five entries put below.
        val bundle = Bundle(5).apply {
            putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, phoneNumber)
            putInt(ContactEditPresenter.KEY_PHONE_TYPE, phoneType)
            putString(ContactEditPresenter.KEY_DISPLAY_NAME, displayName)
        }

        firePresenterEvent(Events.SHOW_CONTACT_EDIT, bundle)
    }

    private fun getXmppBuddyByPhoneNumber(number: String?): XmppBuddy? {
        // An empty or null number is reported to CrashInDebug and yields no buddy.
        if (TextUtils.isEmpty(number)) {
            CrashInDebug.with(TAG, "number is null/empty")
            return null
        }

        // Both sides are sanitized the same way before comparing. Buddies without a vCard are
        // skipped. Buddies and their vCard numbers are scanned in order, and the first match is
        // returned.
        val sanitizedNumber = Validator.getSanitizedPhoneNumber(number)

        val xmppBuddies = BriaGraph.xmppBuddies.allBuddies
        for (xb in xmppBuddies) {
            if (xb.vCard != null) {
                val numbers: MutableList<VCardPhoneNumber> = xb.vCard.phoneList
                for (phoneNumber in numbers) {
                    val sanitizedPhoneNumber = Validator.getSanitizedPhoneNumber(phoneNumber.number)
                    if (sanitizedNumber == sanitizedPhoneNumber) {
                        return xb
                    }
                }
            }
        }
        return null
    }

    fun onMenuViewContact(position: Int) {
        val group = getGroupItemAt(position) ?: return

        val contactId = group.contactId

        // The contact id "-5" sends the user to buddy details, with the buddy looked up by the
        // group's phone number; nothing happens if none matches. Any other id opens the local
        // contact details.
        if (contactId == "-5") {
            val buddy = getXmppBuddyByPhoneNumber(group.number)
                    ?: return

            val bundle = Bundle(1).apply {
                putString("KEY_BUDDY_ID", buddy.uniqueIdentifier)
            }
            firePresenterEvent(Events.SHOW_BUDDY_DETAILS, bundle)
        } else {
            val bundle = Bundle(2).apply {
                putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                putString("CONTACT_ID", contactId)
            }

            firePresenterEvent(Events.SHOW_CONTACT_DETAILS, bundle)
        }
    }

    fun onMenuUpdateContact(position: Int) {
        // Only the position is passed along; after the picker returns, onContactForUpdateSelected
        // uses it to find the group again.
        firePresenterEvent(Events.SHOW_CONTACT_PICKER, position)
    }

    fun onMenuTransferCall(position: Int) {
        val group = getGroupItemAt(position) ?: return

        // Acts only when exactly one call is active, and takes it from a copy of the call list.
        // With zero or several calls, nothing is shown.
        if (phoneCtrl.callCount == 1) {
            val callData = phoneCtrl.callListCopy.first()

            if (callData.isTransferPossible) {
                val account = accounts.getAccount(group.accountId)
                // A missing account yields an empty display name rather than stopping the
                // transfer.
                val accountDisplayName = account?.nickname ?: ""
                phoneCtrl.transfer(callData.callId, group.getNumberWithDomain(), accountDisplayName, false)
            } else {
                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tPhoneTabTransferNotPossible))
            }
        }
    }

    fun onMenuVideoCall(position: Int) = callNumber(getGroupItemAt(position), CallAction.VideoCall)

    fun onMenuSendSms(position: Int) {
        val group = getGroupItemAt(position) ?: return

        // The account is chosen in steps. It starts as the primary account. When a local contact
        // exists, it becomes the group's account, but only if that account exists and has IsSMS;
        // otherwise it goes back to primary. Finally, any SmsApi account overrides both when
        // FeatureSMSApi is on.
        var account: Account? = accounts.getPrimaryAccount()
        if (group.isLocalContactExists()) {
            account = accounts.getAccount(group.accountId)
            if (account == null || !account.getBool(EAccountSetting.IsSMS)) {
                account = accounts.getPrimaryAccount()
            }
        }

        // prioritize SMS API over regular SMS accounts
        val serviceAccount = accounts.getAccounts {
            it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS)
        }
        if (settings.getBool(ESetting.FeatureSMSApi) && serviceAccount.isNotEmpty()) {
            account = serviceAccount.first()
        }

        // Whatever was chosen must be registered and have IsSMS, otherwise a no-SMS-account
        // message is shown.
        if (account != null && account.state == ERegistrationState.Registered && account.getBool(EAccountSetting.IsSMS)) {
            val accountName = account.nickname
            var remoteNumber = group.getNumberForContacts()

            var conversationType = ChatType.SMS

            // For SmsApi accounts, the dial plan is applied to the number and the conversation is
            // opened as SMS_API instead of SMS.
            if (account.type == EAccountType.SmsApi) {
                // SMS API
                remoteNumber = DialPlanHelper.applyDialPlan(remoteNumber, account)
                conversationType = ChatType.SMS_API
            }

            val buddyNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, group.getPhoneTypeForContacts(), remoteNumber)
            // The number is wrapped with the group's phone type, then sanitized for the chosen
            // account. It is sent as a one-element list of SMS numbers.
            val sanitizedSMSNumber = ImpsUtils.getSanitizedSMSNumber(buddyNumber, account)

            val sanitizedBuddyNumbers = arrayListOf(sanitizedSMSNumber)

            val bundle = Bundle(3).apply {
                putString("KEY_ACCOUNT", accountName)
                putInt("CONVERSATION_TYPE", conversationType.typeId)
                putStringArrayList("SMS_NUMBERS", sanitizedBuddyNumbers)
            }

            firePresenterEvent(Events.SHOW_CONVERSATION, bundle)
        } else {
            firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsSMS))
        }
    }

    fun onMenuSendIm(position: Int) {
        val group = getGroupItemAt(position) ?: return

        if (!group.isLocalContactExists()) {
            return
        }

        var account = accounts.getAccount(group.accountId)
        // When the group's account is gone or not registered, the first active IM account in the
        // group's domain is used instead; if there is none, the original value stays.
        if (account == null || account.state != ERegistrationState.Registered) {
            val presenceAccounts = accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_IM, AccountsFilter.DOMAIN(group.accountDomain)))
            if (presenceAccounts.isNotEmpty()) {
                account = presenceAccounts.first()
            }
        }

        if (account != null && account.state == ERegistrationState.Registered && account.getBool(EAccountSetting.IsIMPresence)) {
            val remoteName = group.getNumberForContacts()
            val remoteIdentity = if (!remoteName.contains("@"))
                remoteName + "@" + account.getStr(EAccountSetting.Domain)
            else
                remoteName

            // The buddy key is built from the account type, the account's own address and the
            // remote identity. XMPP accounts open an XMPP chat and every other type opens a SIP
            // chat.
            val buddyIdentifier = BuddyKeyUtils.getNewBuddyKey(account.type, SipAddressUtils.getAddress(account), remoteIdentity)
            val buddyIdentifiers = arrayListOf(buddyIdentifier)
            val conversationType = if (account.type == EAccountType.Xmpp) ChatType.XMPP else ChatType.SIP

            val bundle = Bundle(2).apply {
                putStringArrayList("BUDDY_IDS", buddyIdentifiers)
                putSerializable("CONVERSATION_TYPE", conversationType.typeId)
            }

            firePresenterEvent(Events.SHOW_CONVERSATION, bundle)
        } else {
            firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsIM))
        }
    }

    fun onMenuPrefixCall(position: Int) = callNumber(getGroupItemAt(position), CallAction.PrefixCall)

    fun onMenuConferenceCall(position: Int) {
        val group = getGroupItemAt(position)

        if (group != null) {
            // The group's number is parsed as the conference URI to join; a missing group does
            // nothing.
            collaborationController.tryToJoinCollabConference(Uri.parse(group.number))
        }
    }

    fun onMenuHostedConferenceCall() {
        // Passing null joins the hosted conference rather than a specific URI.
        collaborationController.tryToJoinCollabConference(null)
    }

    fun onMenuBlockAction(position: Int) {
        val group = getGroupItemAt(position) ?: return
        val numberWithDomain = group.getNumberWithDomain()

        val blockingItem = CallBlockingItem(numberWithDomain, false)
        // A false result from addCallBlockingItem is shown as the "reached blocked numbers" toast.
        if (BriaGraph.callBlockerHelper.addCallBlockingItem(blockingItem)) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSuccessfullyBlockNumber))
        } else {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tReachedBlockedNumbers))
        }
    }

    fun onMenuUnblockAction(position: Int) {
        val group = getGroupItemAt(position) ?: return
        val numberWithDomain = group.getNumberWithDomain()

        if (numberWithDomain != null) {
            // Removal is keyed by the number with its domain, the same form used when blocking.
            BriaGraph.callBlockerHelper.removeCallBlockingItem(numberWithDomain)
        }
    }

/* --------- CONFERENCE CONFIRMATIONS --------- */

    fun onHostedConferenceCallConfirmed(position: Int): Boolean {
        // The position is not used; the hosted collaboration always starts with a null URI.
        return collaborationController.startCollaboration(null)
    }

    fun onConferenceCallConfirmed(position: Int): Boolean {
        val group = getGroupItemAt(position) ?: return false
        // Returns false when there is no group; otherwise its number is parsed as the conference
        // URI.
        return collaborationController.startCollaboration(Uri.parse(group?.number))
    }

/* --------- CONTACT UPDATE --------- */

    fun onContactForUpdateSelected(contactId: String, position: Int) {
        val group = getGroupItemAt(position)

        if (group != null) {
            // Passes the group's number and phone type into the edit screen, so it is added to the
            // picked contact.
            val phoneNumber = group.getNumberForContacts()
            val phoneType = group.getPhoneTypeForContacts()

            val bundle = Bundle(4).apply {
                putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
                putString("CONTACT_ID", contactId)
                putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, phoneNumber)
                putInt(ContactEditPresenter.KEY_PHONE_TYPE, phoneType)
            }

            firePresenterEvent(Events.SHOW_CONTACT_EDIT, bundle)
        }
    }

    fun onItemClicked(position: Int) {
        // -1 and non-group rows (child rows under an expanded group) are ignored. Tablets select
        // the group, phones toggle its expansion.
        if (position == -1) {
            return
        }

        if (!isGroup(position)) {
            return
        }

        if (isInTabletMode) {
            toggleSelectedGroup(position)
        } else {
            toggleExpandedGroup(position)
        }
    }

    fun onItemCallButtonClicked(position: Int) {
        // DEFAULT groups are handled in this order: conference join, then nothing for an empty
        // number, then a direct call, then the action picker. Any other type is PTT and opens a
        // PTT dialog.
        getGroupItemAt(position)?.let { item ->
            when (item.type) {
                GroupType.DEFAULT -> {
                    when {
                        // 1) check if conference
                        // 2) check is normal call
                        // 3) go to details
                        item.isConference() -> {
                            // Hosted conferences join with a null URI; other conferences join
                            // using the group's number as the URI.
                            if (item.hostedCollab) {
                                collaborationController.tryToJoinCollabConference(null)
                            } else {
                                collaborationController.tryToJoinCollabConference(Uri.parse(item.number))
                            }
                        }

                        item.number.isEmpty() -> {}

                        // Single-touch calling dials at once only when no other choice would be
                        // offered: no callback, and no video, prefix or transfer entry. Voicemail
                        // groups dial voicemail instead of the number.
                        settings.getBool(ESetting.SingleTouchtoCall)
                                && !phoneCtrl.isCallbackEnabled
                                && !isMenuVideoCallEnabled(position)
                                && !isMenuPrefixCallEnabled(position)
                                && !isMenuTransferCallEnabled(position) -> {
                            callNumber(item, if (item.isVoiceMail()) CallAction.VoiceMail else CallAction.AudioCall)
                        }

                        else -> {
                            // DefaultAccountForHistory makes the primary account win over the
                            // account the call was logged on.
                            val account: Account? = when {
                                settings.getBool(ESetting.DefaultAccountForHistory) -> accounts.getPrimaryAccount()
                                else -> accounts.getAccount(item.accountId)
                            }

                            if (account == null || account.state != ERegistrationState.Registered) {
                                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, getString(R.string.tNoActiveAccount))
                                return
                            }

                            // Waits for the associated contact, which is fetched on the io
                            // scheduler; the calling thread blocks until it arrives.
                            val contact = item.getAssociatedContact().subscribeOn(Schedulers.io()).blockingGet()

                            // Prefers the contact's own number that matches this group. If none
                            // matches, or there is no contact, a number is built from the group's
                            // phone type and domain-qualified number.
                            val phoneNumber = contact?.allPhoneNumbers?.find {
                                item.compareNumber(it.number)
                            } ?: PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, item.getPhoneTypeForContacts(), item.getNumberWithDomain())

                            val bundle = Bundle(4).apply {
                                putInt("KEY_SELECTED_ACCOUNT", account.id)
                                putSerializable("KEY_CONTACT_TYPE", contact?.type)
                                putString("KEY_CONTACT_NAME", contact?.displayName ?: "")
                                putParcelable("KEY_PHONE_NUMBER", phoneNumber)
                            }
                            firePresenterEvent(Events.SHOW_PHONE_NUMBER_ACTION_PICKER, bundle)
                        }
                    }
                }

                // PTT Specific behaviour when user clicks item phone call button
                // 1) check if it PTT One to One or Group, and
                // 2) open PTT dialog fragment
                else -> {
                    if (item.type == GroupType.PTT_ONE_TO_ONE) {
                        // check if user is from xmpp or sip
                        val pttType = if (item.number.startsWith("sip:")) {
                            PttIdentity.Type.Sip
                        } else {
                            PttIdentity.Type.Xmpp
                        }

                        val pttIdentity = PttIdentity(
                            pttType,
                            item.number.substringAfter(':'),
                            item.displayName
                        )

                        pttConversations.openDialogForOneToOne(pttIdentity)
                    } else {
                        // PTT GROUP
                        pttConversations.openDialogForChannelId(item.number)
                    }
                }
            }
        }
    }

    fun onItemContactButtonClicked(position: Int) {
        // Does nothing unless viewing or adding a contact is allowed. An existing local contact is
        // opened; otherwise the add screen is shown.
        if (!isMenuViewContactEnabled(position) && !isMenuAddContactEnabled(position)) {
            return
        }

        getGroupItemAt(position)?.let {
            if (it.isLocalContactExists()) {
                onMenuViewContact(position)
            } else {
                onMenuAddContact(position)
            }
        }
    }

/* --------- CALL REMINDER --------- */

    private fun handleCallReminder(reminderBundle: Bundle?) {
        // Both the name and the date keys must be present; either alone shows no reminder.
        if (reminderBundle != null && reminderBundle.containsKey("KEY_CALL_REMINDER_NAME") && reminderBundle.containsKey("KEY_CALL_REMINDER_DATE")) {
            val dialog_text = getString(R.string.tCallReminderDisplayText,
                    reminderBundle.getString("KEY_CALL_REMINDER_NAME"),
                    reminderBundle.getString("KEY_CALL_REMINDER_DATE"))

            firePresenterEvent(Events.SHOW_CALL_REMINDER, dialog_text)
        }

    }

/* --------- UTILS --------- */

    override fun buildGroupedListFromCallLogEntities(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {
        // Groups run over the list in its given order, and only neighbours are compared, so alice,
        // alice, bob, alice gives three groups. prevItem stays on the first entity of the current
        // group, because a matching item skips the assignment at the end through continue. All
        // hosted conferences in a row merge. Plain conferences merge only with an equal URI. Other
        // rows merge when compareNumber matches and the account usernames are equal.
        val items: MutableList<CallLogItemModel> = mutableListOf()
        // first entity of the current group
        var prevItem: CallLogEntity? = null
        var currentItem: CallLogGroupItem? = null
        val iterator: Iterator<CallLogEntity> = newEntityList.iterator()
        while (iterator.hasNext()) {
            val item: CallLogEntity = iterator.next()
            if (currentItem != null && prevItem != null) {
                var isSameGroup: Boolean = false
                if (prevItem.callType == CallType.CONFERENCE_HOSTED && item.callType == CallType.CONFERENCE_HOSTED) {
                    // all conference_hosted entities are the same group
                    isSameGroup = true
                } else if (prevItem.callType == CallType.CONFERENCE && item.callType == CallType.CONFERENCE) {
                    // 2 conferences can be the same group only if their conference URIs are the same
                    isSameGroup = prevItem.number == item.number
                } else {
                    // compare using compareNumber()
                    isSameGroup = prevItem.compareNumber(item)
                            // compare using account username
                            && prevItem.accountUsername == item.accountUsername

                }
                if (isSameGroup) {
                    currentItem.items.add(buildContent(item))
                    // Every entity becomes a content row, but call-type icons stop being added
                    // once MAX_CALL_TYPE_ICONS types are stored.
                    if (currentItem.callTypes.size < MAX_CALL_TYPE_ICONS) {
                        currentItem.callTypes.add(item.callType)
                    }
                    continue
                } else {
                    currentItem = buildGroup(item)
                    items.add(currentItem)
                }
            } else {
                // 1st FIRST entity is always the first in group and single content item pending
                currentItem = buildGroup(item)
                items.add(currentItem)
            }
            prevItem = item
        }
        return items
    }

    override fun buildGroupedListFromPttCallLogEntities(newEntityList: List<PttCallLogEntity>): List<CallLogItemModel> {
        // PTT rows group when neighbouring entities share a remoteId. Unlike the regular builder,
        // prevItem advances on every item, which gives the same result because each group shares
        // one remoteId.
        val items = mutableListOf<CallLogItemModel>()
        var prevItem: PttCallLogEntity? = null
        var currentItem: CallLogGroupItem? = null

        for (item in newEntityList) {
            if (currentItem == null || prevItem == null) {
                currentItem = buildGroupFromPttCallLogEntity(item)
                items.add(currentItem)
                prevItem = item
                continue
            }

            if (prevItem.remoteId == item.remoteId) {
                currentItem.items.add(buildContentFromPttCallLogEntity(item))

                // Each PTT call type is mapped to a regular call-log type before being stored, and
                // the same icon cap applies.
                if (currentItem.callTypes.size < MAX_CALL_TYPE_ICONS) {
                    currentItem.callTypes.add(mapToCallLogType(item.callType))
                }
            } else {
                currentItem = buildGroupFromPttCallLogEntity(item)
                items.add(currentItem)
            }
            prevItem = item
        }

        return items
    }

    override fun updateExpanedPosition(items: List<CallLogItemModel>): List<CallLogItemModel> {
        // The old expanded and selected groups are found by position before the new list replaces
        // the current one. They are then matched in the new list by entity id.
        val newItems = items.toMutableList()

        // expand previously expanded group
        val oldExpandedGroup = getGroupItemAt(getExpandedPosition())

        if (oldExpandedGroup != null && newItems.isNotEmpty()) {
            val newExpandedGroupPosition = newItems.indexOfFirst { model ->
                model.isGroup() && (model as CallLogGroupItem).getEntityId() == oldExpandedGroup.getEntityId()
            }

            if (newExpandedGroupPosition != -1) {
                val newExpandedItem = newItems[newExpandedGroupPosition] as CallLogGroupItem
                newExpandedItem.isExpanded = true

                // Puts the child rows right after the group header, the same layout expandGroup
                // produces, so the expanded state survives a reload.
                newItems.addAll(newExpandedGroupPosition + 1, newExpandedItem.items)
            }
        }

        // handle previously selected (used in tablets)
        val oldSelected = getGroupItemAt(getSelectedPosition())

        if (oldSelected != null && newItems.isNotEmpty()) {
            // If no group in the new list matches, the cast gives null and nothing is marked
            // selected.
            newItems.firstOrNull { model ->
                model.isGroup() && (model as CallLogGroupItem).getEntityId() == oldSelected.getEntityId()
            }.let {
                val item = it as? CallLogGroupItem
                item?.isSelected = true
            }

            return newItems
        }

        return newItems
    }

/* ------------- CLICK HANDLING ------------- */
/**
 * click handling logic (used in mobile and tablets)
 */
// on mobile only one group is expended at once
// on tablet only one group is selected at once
// we need to support both modes seamless!

    private fun toggleExpandedGroup(position: Int) {
        // Clicking the already expanded group collapses it. Otherwise the old group is collapsed
        // and the clicked one expanded. A click below the old group is shifted up by the old
        // group's child count. Example: group at 2 expanded with 3 children, click at 7, so expand
        // runs at 4.
        val currentPosition = position
        val expandedPosition = getExpandedPosition()

        if (currentPosition == expandedPosition) {
            collapseGroup(currentPosition)
            return
        }

        var targetPosition = currentPosition

        getGroupItemAt(expandedPosition)?.let {
            // if current position is below expanded position and we collapse expanded position,
            // we will need to take in account items in the expanded position
            if (targetPosition > expandedPosition) {
                targetPosition -= it.items.size
            }

            collapseGroup(expandedPosition)
        }

        expandGroup(targetPosition)
    }

    private fun collapseGroup(position: Int) {
        // Locks the grouped list so that the removal and the flag change happen as one step with
        // any other code that locks the same list. The header is refreshed first; then
        // DATA_SET_COLLAPSED reports the first child index and the number of children removed.
        synchronized(mGroupedList) {
            getGroupItemAt(position)?.let {
                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, position)
                mGroupedList.removeAll(it.items)
                it.isExpanded = false
                firePresenterEvent(Events.DATA_SET_COLLAPSED, Pair(position + 1, it.items.size))
            }
        }
    }

    private fun expandGroup(position: Int) {
        synchronized(mGroupedList) {
            getGroupItemAt(position)?.let {
                // An already expanded group returns here, so its children are never inserted
                // twice.
                if (it.isExpanded) {
                    return
                }

                it.isExpanded = true

                firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, position)
                // Children go right after the header; DATA_SET_EXPANDED carries the first inserted
                // index and the child count.
                mGroupedList.addAll(position + 1, it.items)
                firePresenterEvent(Events.DATA_SET_EXPANDED, Pair(position + 1, it.items.size))
            }
        }
    }

    private fun toggleSelectedGroup(position: Int) {
        // Tapping the group that is already selected does nothing. Otherwise the old selection is
        // cleared before the new one is set and its details shown.
        if (getSelectedPosition() == position) {
            return
        }

        deselectGroup()
        selectGroup(position)

        goToDetails(position)
    }

    private fun selectGroup(position: Int) {
        getGroupItemAt(position)?.let { item ->
            item.isSelected = true
            firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, position)
        } ?: run {
            return
        }
    }

    private fun deselectGroup() {
        synchronized(mGroupedList) {
            val position = getSelectedPosition()
            // Clears only when the group at the stored selected position is actually marked
            // selected.
            if (getGroupItemAt(position)?.isSelected == true) {

                getGroupItemAt(position)?.let { item ->
                    item.isSelected = false
                    firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_UPDATED, position)
                } ?: run {
                    return
                }
            }
        }
    }

    private fun handleFocusGroup() {
        // Tablets turn any leftover expansion into a selection. Collapsing keeps the header at the
        // same index, because only rows after it are removed, so the same position is then
        // selected. Phones do the reverse: they re-expand and turn a selection into an expansion.
        if (isInTabletMode) {
            val selectedPosition = getSelectedPosition()
            if (selectedPosition != -1) {
                selectGroup(selectedPosition)
                goToDetails(selectedPosition)
                return
            }

            val expandedPosition = getExpandedPosition()
            if (expandedPosition != -1) {
                collapseGroup(expandedPosition)
                selectGroup(expandedPosition)
                goToDetails(expandedPosition)
            }
        } else { // mobile
            val expandedPosition = getExpandedPosition()
            if (expandedPosition != -1) {
                expandGroup(expandedPosition)
            }

            val selectedPosition = getSelectedPosition()
            if (selectedPosition != -1) {
                deselectGroup()
                expandGroup(selectedPosition)
            }
        }
    }

    private fun goToDetails(position: Int) {
        getGroupItemAt(position)?.let {
            // The details screen gets the group's entity id, its type name and the current
            // filter's call type.
            val entityId = it.getEntityId()

            val bundle = Bundle(1).apply {
                putLong("KEY_CALL_LOG_DETAILS_GROUP_ID", entityId)
                putString("KEY_CALL_LOG_DETAILS_GROUP_TYPE", it.type.name)
                putSerializable("FILTER_CALL_TYPE", filter.type)
            }

            firePresenterEvent(Events.SHOW_CALL_LOG_DETAILS, bundle)
        }
    }

/* --------- CALLS --------- */

    private fun callNumber(group: CallLogGroupItem?, callAction: CallAction) = group?.let {
        // Dials the group's contact number with its display name and the account it was logged on;
        // a null group does nothing.
        callNumber(it.getNumberForContacts(), it.displayName, it.accountId, callAction)
    }

    private fun callNumber(number: String, displayName: String?, accountId: Int, callAction: CallAction) {
        // check if number is valid
        if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
            // check if user wants to use default account, default account can be overriden for videocall
            val account = if (settings.getBool(ESetting.DefaultAccountForHistory) || callAction == CallAction.VideoCall) {
                accounts.getPrimaryAccount()
            } else {
                accounts.getAccount(accountId)
            }

            // No account, or one that is not registered, stops the call with a no-active-account
            // message.
            if (account == null || account.state != ERegistrationState.Registered) {
                val msg = getString(R.string.tNoActiveAccount)
                firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, msg)
                return
            }

            // number validation passed, account is selected, call selected action
            val success = when (callAction) {
                CallAction.AudioCall -> phoneCtrl.call(number, account, displayName)
                CallAction.VideoCall -> phoneCtrl.callVideo(number, account, displayName)
                CallAction.PrefixCall -> phoneCtrl.prefixCall(number, account, displayName)
                // The voicemail action ignores the number and counts as successful when
                // callVoiceMail returns a non-null value.
                CallAction.VoiceMail -> phoneCtrl.callVoiceMail(account) != null
            }

            if (!success) {
                // On failure, the phone controller's last error description is shown. Without a
                // stored error, nothing is shown.
                val error: BriaError? = phoneCtrl.lastError

                if (error != null) {
                    val errorMessage = error.description
                    firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, errorMessage)
                }
            }
        } else {
            val msg = getString(R.string.tDialNumberIncorrect1)
            firePresenterEvent(CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG, msg)
        }
    }

/* --------- HELPERS --------- */

    private enum class CallAction {
        /**
         * Chooses which phone-controller call callNumber makes.
         */
        AudioCall,
        PrefixCall,
        VideoCall,
        VoiceMail
    }

    // modules - PTT START
    private val isPttOn: Boolean
        /**
         * Read through the PTT module each time, so delete paths follow its current enabled state.
         */
        private get() = pushToTalk.isEnabled

    // modules - PTT END

    enum class Events : IPresenterEventTypeEnum {

        /**
         * Events handled by the view next to those of CallLogAbstractPresenter. DATA_SET_COLLAPSED
         * and DATA_SET_EXPANDED carry a Pair of first child index and child count.
         */
        DATA_SET_COLLAPSED,
        DATA_SET_EXPANDED,
        SHOW_CALL_REMINDER,
        SHOW_CONFERENCE_CALL_CONFIRMATION,
        SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION,
        SHOW_WEB_VIEW,
        SHOW_PHONE_NUMBER_ACTION_PICKER,
        SHOW_CONTACT_PICKER,
        SHOW_CONTACT_EDIT,
        SHOW_CONTACT_DETAILS,
        SHOW_BUDDY_DETAILS,
        SHOW_CONVERSATION,
        SHOW_TOAST,
        SHOW_CALL_LOG_DETAILS
    }

    companion object {
        private const val TAG = "CallLogListPresenter"
        /**
         * Caps how many call-type icons a group keeps, while all its rows are still stored.
         */
        private const val MAX_CALL_TYPE_ICONS = 4
    }

}
