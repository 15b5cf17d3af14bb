/*
 * Backs a screen that shows one XMPP buddy's details and turns the user's taps into calls, chats,
 * emails, edits and deletes. prepareBuddyData runs first: it resolves the buddy from the bundle
 * key, fills screenData through updateData and then calls xmppBuddies.fetchVCard. The observer
 * attached in onSubscribe keeps the shown buddy current. It re-resolves the buddy on list updates,
 * refreshes only the presence fields on presence changes and leaves the screen when the buddy is
 * removed. phoneItemClicked and callSoftphone first set mAccountForSipCall and
 * mLastClickedPhoneNumber, and call() then reads that shared state to dial directly or to ask the
 * view for an action dialog.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardEmail
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BitmapUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.voip.R

import java.util.Locale

/**
 * The view is expected to read screenData after DATA_UPDATED or PRESENCE_UPDATED, and to react to
 * the other Events through the payloads passed to firePresenterEvent.
 */
class BuddyDisplayScreenPresenter : AbstractPresenter() {
    /**
     * Chooses which PhoneController method callNumber uses. call() picks VideoCall when video is
     * enabled for the chosen account and AudioCall otherwise.
     */
    enum class CallType {
        AudioCall, PrefixCall, VideoCall
    }

    /**
     * Payloads as fired here: START_ACTIVITY carries an Intent, the SHOW_MESSAGE events carry a
     * string, and SHOW_PHONE_ITEM_ACTIONS_DIALOG and GO_TO_IM_CONVERSATION carry a Bundle.
     * DATA_UPDATED, PRESENCE_UPDATED and GO_UP carry nothing.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_UPDATED, PRESENCE_UPDATED, START_ACTIVITY, SHOW_MESSAGE_SHORT, SHOW_MESSAGE_LONG, SHOW_PHONE_ITEM_ACTIONS_DIALOG, GO_TO_IM_CONVERSATION, GO_UP
    }

    /**
     * The first access blocks on blockingFirst until the formatter observable emits, and every
     * later access reuses that value.
     */
    private val xmppBuddyNameFormatter: XmppBuddyNameFormatter by lazy { BriaGraph.getXmppBuddyNameFormatter().blockingFirst() }
    /**
     * Stays null until prepareBuddyData or a list update resolves an XmppBuddy, and goes back to
     * null when the observer sees that buddy removed.
     */
    private var mXmppBuddy: XmppBuddy? = null
    private var mAccountForSipCall: Account? = null
    /**
     * Kept so onBuddyListUpdated can look the buddy up again after the list changes.
     */
    private var mBuddyKey: String? = null
    /**
     * Set by phoneItemClicked or callSoftphone before call() runs. call() dereferences it with !!,
     * so it must be set first.
     */
    private var mLastClickedPhoneNumber: PhoneNumber? = null
    private var mDefaultAvatar: Bitmap? = null
    /**
     * These getters read BriaGraph on every access instead of caching the services.
     */
    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    private val buddies: Buddies get() = BriaGraph.buddies
    private val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val singleTouchToCallHelper: SingleTouchToCallHelper get() = BriaGraph.singleTouchToCallHelper
    private val videoController: VideoController get() = BriaGraph.videoController
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val pushToTalk: PushToTalk get() = BriaGraph.pushToTalk
    private val pttConversations: PttConversations get() = BriaGraph.pttConversations
    private val teams: TeamsModule get() = BriaGraph.teams
    // Data that will be fetched
    val screenData = ScreenData()
    /**
     * Kept in a field so that onUnsubscribe detaches the same instance that onSubscribe attached.
     */
    private val mXmppBuddiesObserver: XmppBuddies.IObserver = object : XmppBuddies.IObserver {
        override fun onBuddyRemoved(buddy: XmppBuddy) {
            // Events are matched by key, so changes to any other buddy are ignored.
            if (mXmppBuddy != null && mXmppBuddy!!.key == buddy.key) {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tBuddyDeleted))
                firePresenterEvent(Events.GO_UP)
                // After this reset, later clicks hit the null guards in the handlers instead of
                // acting on the deleted buddy.
                mXmppBuddy = null
            }
        }

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
            if (mXmppBuddy != null && mXmppBuddy!!.key == buddy.key) {
                screenData.presenceIconResId = buddy.presence.status.iconResourceId
                val presenceNote = buddy.presence.getPresenceNote(context)
                // An empty note keeps the previous text. updateData, by contrast, overwrites the
                // note with whatever getPresenceNote returns.
                if (!TextUtils.isEmpty(presenceNote)) {
                    screenData.presenceNoteText = presenceNote
                }
                firePresenterEvent(Events.PRESENCE_UPDATED)
            }
        }

        // If the stored key no longer resolves to an XmppBuddy, the previous mXmppBuddy and
        // screenData are left untouched.
        override fun onBuddyListUpdated() {
            if (mBuddyKey != null) {
                val buddy = buddies.getBuddyByNewKey(mBuddyKey ?: "")
                if (buddy is XmppBuddy) {
                    mXmppBuddy = buddy
                    updateData()
                }
            }
        }

    }

    private val isHardwired: Boolean
        /**
         * True only when a buddy is loaded and teams reports it as a team buddy.
         */
        private get() = mXmppBuddy != null && teams.isBuddyFromTeam(mXmppBuddy)

    fun getBuddyObjectExists(): Boolean = mXmppBuddy != null

    /**
     * A buddy is read-only when it comes from a team or its account is not registered. For
     * example, a team buddy on a registered account is still read-only.
     */
    fun isReadOnly(): Boolean = isHardwired || !accountIsRegistered

    private val accountIsRegistered: Boolean
        private get() {
            // Each missing link (no buddy, no matching account) yields false, and only the
            // Registered state yields true.
            val accountIdentifier: String = mXmppBuddy?.key?.accountIdentifier ?: return false
            val account = accounts.getAccount(accountIdentifier) ?: return false
            return account.state === ERegistrationState.Registered
        }
    private val defaultAvatar: Bitmap?
        private get() {
            // The bitmap is loaded once and cached. If the drawable cannot be loaded, the next
            // access tries again. The cast requires default_avatar to be a BitmapDrawable.
            if (mDefaultAvatar == null) {
                val defaultAvatarDrawable = AndroidUtils.getDrawable(context, R.drawable.default_avatar)
                if (defaultAvatarDrawable != null) {
                    mDefaultAvatar = (defaultAvatarDrawable as BitmapDrawable).bitmap
                }
            }
            return mDefaultAvatar
        }

    fun getScreenTitle(): String = getString(R.string.tBuddyDetails)

    private val phoneNumberActionData: Bundle
        private get() {
            val b = Bundle()
            // The account falls back to the primary account, and its id is stored as -1 when there
            // is neither.
            val account = if ((mAccountForSipCall != null)) mAccountForSipCall else accounts.primaryAccount
            b.putInt("KEY_SELECTED_ACCOUNT", if (account != null) account.id else -1)
            b.putSerializable("KEY_CONTACT_TYPE", null)
            // Requires mXmppBuddy to be non-null when the dialog bundle is built.
            b.putString("KEY_CONTACT_NAME", mXmppBuddy!!.displayName)
            b.putParcelable("KEY_PHONE_NUMBER", mLastClickedPhoneNumber)
            return b
        }

    /**
     * Only checks that the key is present, not that it resolves to a buddy.
     */
    fun validBundle(bundle: Bundle): Boolean = bundle.containsKey(KEY_BUDDY_ID)

    /**
     * GO_UP fires on every path, including when no buddy is loaded or the delete is refused
     * because the account is not registered.
     */
    fun handleDeleteBuddy() {
        if (mXmppBuddy != null) {
            val account: Account? = accounts.getAccount(mXmppBuddy!!.key.accountIdentifier)
            if (account != null && account.state === ERegistrationState.Registered) {
                xmppBuddies.removeBuddy(mXmppBuddy!!)
            } else {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
            }
        }
        firePresenterEvent(Events.GO_UP)
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // The observer is attached after the base class subscribes and detached before it
        // unsubscribes, so it is live only while subscribed.
        xmppBuddies.observable.attachWeakObserver(mXmppBuddiesObserver)
    }

    override fun onUnsubscribe() {
        xmppBuddies.observable.detachObserver(mXmppBuddiesObserver)
        super.onUnsubscribe()
    }

    fun prepareBuddyData(bundle: Bundle) {
        // A missing key becomes an empty string, and the lookup then returns whatever
        // buddies.getBuddyByNewKey gives for it.
        mBuddyKey = bundle.getString(KEY_BUDDY_ID, "")
        val buddy = buddies.getBuddyByNewKey(mBuddyKey ?: "")
        // Any result that is not an XmppBuddy, including null, is logged and leaves the current
        // state as it was.
        if (buddy !is XmppBuddy) {
            Log.e(TAG, "specified mXmppBuddy == $buddy")
            return
        }
        mXmppBuddy = buddy
        updateData()
        xmppBuddies.fetchVCard(buddy.key)
    }

    /**
     * Also serves as the baseline that saveChanges compares against to detect a changed name.
     */
    private fun getStringForDisplayAsField(xmppBuddy: XmppBuddy): String {
        return xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy).toString()
    }

    private fun updateData() {
        offloadLightWork({
            // The field is copied into a local once, so the null check and every later use inside
            // the block see the same buddy.
            val xmppBuddy = mXmppBuddy
            if (xmppBuddy == null) {
                Log.e(TAG, "mXmppBuddy is null!")
                return@offloadLightWork
            }
            // contactImageBitmap
            screenData.contactImageBitmap = getContactImageBitmap(xmppBuddy)

            // contactNameInfoText
            screenData.contactNameInfoText = getContactNameInfo(xmppBuddy)

            // usernameText
            screenData.usernameText = getUsername(xmppBuddy)

            // displayNameText & displayNameEditable
            screenData.displayNameText = getStringForDisplayAsField(xmppBuddy)
            // The name is editable only while the buddy's account is Registered.
            screenData.displayNameEditable = accountIsRegistered

            // companyVisible and companyText
            val vCard = xmppBuddy.vCard
            // A null vCard turns every vCard-backed text into an empty string, which in turn hides
            // its field.
            screenData.companyText = vCard?.organization ?: ""
            screenData.companyVisible = !TextUtils.isEmpty(screenData.companyText)

            // vccsFieldVisible, vccsButtonText
            // sendEmailFieldVisible, sendEmailButtonText
            // urlFieldVisible, urlButtonText
            val firstEmail: VCardEmail? = vCard?.emails?.firstOrNull()
            val firstEmailText: String = firstEmail?.emailAddress ?: ""
            screenData.sendEmailButtonText = firstEmailText
            screenData.sendEmailFieldVisible = !TextUtils.isEmpty(screenData.sendEmailButtonText)
            screenData.vccsButtonText = vCard?.collab ?: ""
            screenData.urlButtonText = vCard?.url ?: ""
            screenData.softphoneButtonText = vCard?.softphone ?: ""
            screenData.softphoneFieldVisible = !TextUtils.isEmpty(screenData.softphoneButtonText)
            // The push-to-talk button needs one-to-one PTT enabled and a non-empty softphone
            // value.
            screenData.pttButtonVisible = pttVisible() && !TextUtils.isEmpty(screenData.softphoneButtonText)
            // Both settings must be true. For example, with CollaborationEnabled true and
            // FeatureCollaboration false, the vccs field stays hidden even when the vCard has
            // collab text.
            val collabEnabled: Boolean = settings.getBool(ESetting.CollaborationEnabled) && settings.getBool(ESetting.FeatureCollaboration)
            screenData.vccsFieldVisible = collabEnabled && !TextUtils.isEmpty(screenData.vccsButtonText)
            screenData.urlFieldVisible = !TextUtils.isEmpty(screenData.urlButtonText)

            // presenceIconResId and presenceNoteText
            val presence = xmppBuddy.presence
            // Without presence, the Unknown status supplies both the icon and the note text.
            if (presence != null) {
                screenData.presenceIconResId = presence.status.iconResourceId
                screenData.presenceNoteText = presence.getPresenceNote(context)
            } else {
                screenData.presenceIconResId = EPresenceStatus.Unknown.iconResourceId
                screenData.presenceNoteText = EPresenceStatus.Unknown.getString(context)
            }

            // phoneFieldType and phone
            val phoneList: List<VCardPhoneNumber>? = vCard?.phoneList
            // phonesVisible is false for a null or empty list, and getPhoneItems returns an empty
            // list in both cases.
            screenData.phonesVisible = phoneList != null && phoneList.isNotEmpty()
            screenData.phoneItems = getPhoneItems(phoneList)
            // Fired only after every field is written, so the view reads a complete snapshot.
            firePresenterEvent(Events.DATA_UPDATED)
        })
    }

    fun pttVisible(): Boolean {
        return pushToTalk.isOneToOneEnabled
    }

    /**
     * Builds one PhoneItem per vCard number and keeps the vCard's order.
     */
    private fun getPhoneItems(phoneList: List<VCardPhoneNumber>?): ArrayList<ScreenData.PhoneItem> {
        val phones: ArrayList<ScreenData.PhoneItem> = ArrayList<ScreenData.PhoneItem>()
        if (phoneList != null) {
            for (phoneNumber in phoneList) {
                val (phoneText, types, isPreferred) = phoneNumber
                // Only the first type is used, and a number with no types is labelled as Cell.
                val type: VCardPhoneNumber.Type = types.firstOrNull() ?: VCardPhoneNumber.Type.Cell
                var typeStr: String = type.getName(context)
                //Handle Prefer, append it to name
                if (isPreferred) {
                    // The suffix has colons removed, is trimmed and is lowercased. For example, a
                    // resource text of "Preferred:" becomes "preferred", giving a label like
                    // "<type> (preferred)". An empty result leaves the label unchanged.
                    val preferSuffix: String = context.getString(R.string.tPreferred).replace(":", "").trim { it <= ' ' }.lowercase(Locale.getDefault())
                    if (!TextUtils.isEmpty(preferSuffix)) {
                        typeStr = "$typeStr ($preferSuffix)"
                    }
                }
                val phoneItem: ScreenData.PhoneItem = ScreenData.PhoneItem()
                phoneItem.type = typeStr
                // The actual phone number id is unknown here
                phoneItem.number = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, phoneText)
                phones.add(phoneItem)
            }
        }
        return phones
    }

    /**
     * Uses the buddy's own avatar when present, otherwise the cached default, and crops the result
     * to a circle. It returns null only when both are missing.
     */
    private fun getContactImageBitmap(xmppBuddy: XmppBuddy): Bitmap? {
        var bitmap = xmppBuddy.avatarIcon
        if (bitmap == null) {
            bitmap = defaultAvatar
        }
        return bitmap?.let { BitmapUtils.cropToCircle(it) }
    }

    /**
     * The name is built from the vCard in the order set by ContactDisplayOrder. It falls back to
     * the formatted display name when there is no vCard or the built name is empty.
     */
    private fun getContactNameInfo(xmppBuddy: XmppBuddy): String {
        var nameInfo: String = ""
        if (xmppBuddy.vCard != null) {
            val contactNamesArrangement: ContactNamesArrangement = ContactNamesArrangement.fromRawIntValue(settings.getInt(ESetting.ContactDisplayOrder))
            nameInfo = XmppBuddyNameFormatter.formatNameFromVCard(xmppBuddy.vCard, contactNamesArrangement, null).toString()
        }
        if (TextUtils.isEmpty(nameInfo)) {
            nameInfo = getStringForDisplayAsField(xmppBuddy)
        }
        return nameInfo
    }

    private fun getUsername(xmppBuddy: XmppBuddy): String {
        // usernameText
        var username = ""
        if (TextUtils.isEmpty(username)) {
            username = xmppBuddy.imAddress
        }
        // For team buddies, the domain is stripped from the IM address.
        if (teams.isBuddyFromTeam(xmppBuddy)) {
            username = ImpsUtils.removeDomainFromAddress(username)
        }
        return username
    }

    private fun showPhoneItemActionsDialog(phoneNum: PhoneNumber?, account: Account) {
        // The bundle comes from phoneNumberActionData, so it reflects mAccountForSipCall and
        // mLastClickedPhoneNumber as set just before call().
        firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, phoneNumberActionData)
    }

    private fun callNumber(number: String, callType: CallType) {
        if (mAccountForSipCall == null) {
            Log.e(TAG, "mAccount is null!")
            return
        }
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        // A number that sanitizes to null or to empty is refused with a short message, and no call
        // is placed.
        val sanitizedNumber: String = Validator.getSanitizedPhoneNumber(number) ?: ""
        if (TextUtils.isEmpty(sanitizedNumber)) {
            Log.e(TAG, "Invalid number dialed")
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tInvalidNumberDialed))
            return
        }
        val displayName: String = mXmppBuddy!!.displayName
        // The when covers every CallType, and only the audio branch reports an analytics click.
        val ok: Boolean = when (callType) {
            CallType.AudioCall -> {
                BIAnalytics.get().reportUIClick("dial-from-Buddy-details")
                phoneCtrl.call(sanitizedNumber, mAccountForSipCall, displayName)
            }
            CallType.PrefixCall -> {
                phoneCtrl.prefixCall(sanitizedNumber, mAccountForSipCall, displayName)
            }
            CallType.VideoCall -> {
                phoneCtrl.callVideo(sanitizedNumber, mAccountForSipCall, displayName)
            }
        }
        if (!ok) {
            // A false result from PhoneController is shown to the user through the description of
            // phoneCtrl.lastError.
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, phoneCtrl.lastError.description)
        }
    }

    fun sendImButtonClicked() {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        val account: Account? = accounts.getAccount(mXmppBuddy!!.key.accountIdentifier)
        // Chat opens only when the buddy's account exists, is Registered and is of type Xmpp. Any
        // other case shows the no-active-account message.
        if (account == null || account.state !== ERegistrationState.Registered || account.type !== EAccountType.Xmpp) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
            return
        }
        val buddiesIdsForChat: ArrayList<String> = ArrayList<String>()
        // The conversation bundle lists exactly one buddy, identified by its new-style key.
        buddiesIdsForChat.add(BuddyKeyUtils.getNewBuddyKey(mXmppBuddy))
        val bundle: Bundle = Bundle()
        bundle.putStringArrayList("BUDDY_IDS", buddiesIdsForChat)
        bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        firePresenterEvent(Events.GO_TO_IM_CONVERSATION, bundle)
    }

    /**
     * Each missing piece (buddy, vCard, email, address text) stops the action after a log line,
     * and no user message is shown.
     */
    fun sendEmailButtonClicked() {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        val vCard: VCard? = mXmppBuddy!!.vCard
        if (vCard == null) {
            Log.w(TAG, "Can't send email - vCard is null!")
            return
        }
        val firstEmail: VCardEmail? = vCard.emails.firstOrNull()
        if (firstEmail == null) {
            Log.w(TAG, "Can't send email - no email addresses!")
            return
        }
        val emailAddress = firstEmail.emailAddress
        if (TextUtils.isEmpty(emailAddress)) {
            Log.w(TAG, "Can't send email - emailAddress is empty!")
            return
        }
        val intent: Intent? = Intent(Intent.ACTION_SENDTO)
        // Uses a mailto URI with ACTION_SENDTO, so only apps that handle mailto are offered.
        intent!!.data = Uri.fromParts("mailto", emailAddress, null)
        firePresenterEvent(Events.START_ACTIVITY, intent)
    }

    /**
     * Looks for an account whose domain matches the number. The local hwc is true when the primary
     * account has Hardwired set. With no domain match, the primary account is used unless hwc is
     * set or there is no primary account. With a match, the matched account is used when hwc is
     * set or it is the primary account; otherwise the primary account is used, or a message is
     * shown when there is none. For example, a number matching a secondary account on a
     * non-Hardwired setup dials through the primary account.
     */
    fun phoneItemClicked(phoneNumber: PhoneNumber) {
        mLastClickedPhoneNumber = phoneNumber
        val account: Account? = accounts.getAccount(AccountsFilter.DOMAIN(SipAddressUtils.getDomain(phoneNumber.number)))
        var hwc = false
        if (accounts.primaryAccount?.getBool(EAccountSetting.Hardwired) == true) {
            hwc = true
        }
        if (account == null) {
            if (hwc) {
                firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
                return
            } else if (accounts.primaryAccount == null) {
                firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
                return
            } else {
                mAccountForSipCall = accounts.primaryAccount
            }
        } else {
            if (hwc) {
                mAccountForSipCall = account
            } else if (account == accounts.primaryAccount) {
                mAccountForSipCall = account
            } else if (accounts.primaryAccount == null) {
                firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
                return
            } else {
                mAccountForSipCall = accounts.primaryAccount
            }
        }
        call()
    }

    fun callSoftphone() {
        // Relies on updateData having already set softphoneButtonText, because the !! throws if it
        // is still null.
        mLastClickedPhoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, screenData.softphoneButtonText!!)
        // The call goes through an account for which Hardwired is true, and a message is shown
        // when getAccount finds none.
        val account: Account? = accounts.getAccount(IAccountsFilter({ it.getBool(EAccountSetting.Hardwired) }))
        if (account == null) {
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
        } else {
            mAccountForSipCall = account
            call()
        }
    }

    /**
     * Requires mAccountForSipCall and mLastClickedPhoneNumber to be set by the caller. In
     * single-touch mode it dials immediately; otherwise it asks the view for the actions dialog.
     */
    private fun call() {
        if (singleTouchToCallHelper.shouldCallOnSingleTouch(mAccountForSipCall!!)) {
            val videoEnabled: Boolean = videoController.isVideoEnabled(mAccountForSipCall)
            val callType = if (videoEnabled) CallType.VideoCall else CallType.AudioCall
            callNumber(mLastClickedPhoneNumber!!.number, callType)
        } else {
            showPhoneItemActionsDialog(mLastClickedPhoneNumber, mAccountForSipCall!!)
        }
    }

    fun saveChanges(displayName: String) {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }
        // An empty name is ignored, and a name equal to the current formatted name causes no edit
        // call.
        if (TextUtils.isEmpty(displayName)) {
            Log.d(TAG, "displayName is empty")
            return
        }
        if (getStringForDisplayAsField(mXmppBuddy!!) != displayName) {
            xmppBuddies.editBuddyName(mXmppBuddy!!, displayName)
        }
    }

    fun startPttCall() {
        // With no buddy loaded, the identity is built from empty strings.
        val conversationInfo: PttIdentity = PttIdentity(PttIdentity.Type.Xmpp, mXmppBuddy?.key?.jid?.rawValue ?: "", mXmppBuddy?.displayName ?: "")
        pttConversations.openDialogForOneToOne(conversationInfo)
    }

    class ScreenData {
        var contactImageBitmap: Bitmap? = null
        var contactNameInfoText: String? = null
        var usernameText: String? = null
        var displayNameText: String? = null
        var displayNameEditable = false
        var presenceIconResId = 0
        var presenceNoteText: String? = null
        var companyVisible = false
        var companyText: String? = null
        var vccsFieldVisible = false
        var vccsButtonText: String? = null
        var sendEmailFieldVisible = false
        var sendEmailButtonText: String? = null
        var urlFieldVisible = false
        var urlButtonText: String? = null
        var softphoneFieldVisible = false
        var pttButtonVisible = false
        var softphoneButtonText: String? = null
        var phonesVisible = false
        var phoneItems: ArrayList<PhoneItem>? = null

        /**
         * Pairs the label built in getPhoneItems with the PhoneNumber that a tap passes back to
         * phoneItemClicked.
         */
        class PhoneItem {
            var type: String? = null
            var number: PhoneNumber? = null
        }
    }

    companion object {
        private const val TAG = "BuddyDisplayScreenPresenter"
        /**
         * The bundle key read by validBundle and prepareBuddyData.
         */
        const val KEY_BUDDY_ID = "KEY_BUDDY_ID"
    }
}
