/*
 * Backs a single chat conversation screen, whether one-to-one IM, SMS, a chat room or a group
 * chat, and turns model changes into presenter events for the view. `initConversation` parses a
 * Bundle into `conversationData` on an io thread. From then on most queries and actions read that
 * object. Messages load through `dataProvider`, which calls back into `onListLoaded`, and that
 * publishes the active conversation to the list screen. `onCreate` attaches the buddy, account,
 * settings and network observers and `onDestroy` detaches them. The chat API observer lives only
 * between `onSubscribe` and `onUnsubscribe`. Rx subscriptions gather in `disposables` and are
 * cleared on destroy.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils

import androidx.annotation.MainThread

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactFetcher
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorType
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.FileTransferActionsHandler
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.Utils
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.Companion.ACTION_ADD
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.Companion.ACTION_EDIT
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.Companion.KEY_ACCOUNT_NICKNAME
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.Companion.KEY_CONTACT_PHONE_NUMBER
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.Companion.KEY_DISPLAY_NAME
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.Companion.KEY_PHONE_TYPE
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.Companion.KEY_SCREEN_ACTION

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.EnumSet
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.reflect.KFunction0

/**
 * The presenter implements the observer interfaces itself so it can register `this` with accounts,
 * settings, network and the data provider. The class and several members are `open` so subclasses
 * can change the presence icon, subtitle, call rules and buddy presence handling.
 */
open class ConvPresenter : AbstractPresenter(),
		IAccountsChangeObserver,
		IAccountsStateObserver,
		ISettingsObserver,
		INetworkObserver,
		IDataProviderEvents,
		ISettingsOwnerObserver {

	internal val TAG = "ConvPresenter"

	/**
	 * Events sent to the view through `firePresenterEvent`. Many carry a payload, such as a Bundle
	 * of navigation extras, a toast string or resource id, the input Editable or a buddy.
	 */
	enum class Events : IPresenterEventTypeEnum {
		GO_UP,
		PUBLISH_ACTIVE_CONVERSATION,
		DESELECT_ALL_CONVERSATIONS,
		CONVERSATION_UPDATED,
		SET_INPUT_TEXT,
		TITLE_UPDATED,
		GO_TO_CONTACT_EDIT_SCREEN,
		GO_TO_ADD_XMPP_BUDDY_SCREEN,
		SHOW_XMPP_NUMBER_CHOOSER,
		ON_IM_ERROR,
		SHOW_TOAST,
		FORWARD_MESSAGES,
		START_CONVERSATION,
		CHAT_STATE_CHANGED,
		UPDATE_ACTION_BAR,
		CANCELED_LOADING,
		ADD_MESSAGE_WORD,
		CLEAR_SELECTION,
		UPDATE_PARTICIPANTS_BAR,
		SEND_TO_CLIPBOARD,
		GO_TO_CHAT_ROOM,
		INVALIDATE_MENU,
		CLOSE_SEARCH_VIEW,
	}

	/**
	 * The data provider gets `this` as its events listener, so `onListLoaded` and `onListLoading`
	 * are called back here. `chatApi` and `imData` are getters over `BriaGraph` with no backing
	 * field, so reading them here works even though they are declared further down.
	 */
	val dataProvider = InstantMessageDataProvider(context, this,
			BriaGraph.imExecutorService as ScheduledExecutorService, chatApi, imData)
	/**
	 * The same data provider object, seen through its file transfer interface.
	 * `acceptIncomingFileClicked` uses it to accept or reject.
	 */
	val fileTransferActionsHandler: FileTransferActionsHandler = dataProvider
	/**
	 * Central conversation state. `initConversation` fills it from a Bundle, and `cleanAndGoUp`
	 * clears it. Nearly every query below reads its type, account, participants and chat room.
	 */
	internal val conversationData = ExtendedConversationData(context, imData, chatApi, accounts)
	/**
	 * The address book match for the conversation's number. `findContactByNumberAsync` sets it on
	 * the main thread, and it stays null when nothing matched. It decides `canSaveContact` and the
	 * contact bundle for non-IM conversations.
	 */
	var contact: Contact? = null
	/**
	 * Assigned in `onCreate`. Until then it is null, and the `== true` test in `canSendMessages`
	 * then treats the device as unlocked.
	 */
	private var keyguardManager: KeyguardManager? = null
	val mNetworkModule: NetworkModule? = BriaGraph.networkModule
	/**
	 * Only these two settings reach `onSettingsChanged`, matching the two checks made there.
	 */
	private val observedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms)
	/**
	 * Worked out once at construction: copying is blocked if either the build check or the data
	 * leakage policy holds.
	 */
	val mdmAllowsCopying = !(Utils.Build.isGoodDynamicsBuild(context) || MdmUtils.isDataLeakagePolicyEnforced())

	// Rx streams
	val copySelectedVisibleObservable = dataProvider.selectedMessageCountObservable
			.startWith(0)
			.observeOn(Schedulers.io())
			.map { !dataProvider.getSelectedMessagesAsString().text.isBlank() && mdmAllowsCopying }
			.replay(1)
			.autoConnect(0)

	/**
	 * Works like the copy stream above: `startWith(0)` gives a value before any selection, `map`
	 * runs on io because it builds the selected text, and `replay(1).autoConnect(0)` connects at
	 * once and replays the latest value to late subscribers. Unlike copying, it ignores the policy
	 * flag.
	 */
	val forwardSelectedVisibleObservable = dataProvider.selectedMessageCountObservable
			.startWith(0)
			.observeOn(Schedulers.io())
			.map {
				// Example: a selection holding one file transfer and no text gives true only if
				// that transfer is valid for forwarding.
				dataProvider.getSelectedMessagesAsString().text.isNotBlank() ||
						dataProvider.getSelectedFileTransferMessages().any { it.isTransferValidForForwarding }
			}
			.replay(1)
			.autoConnect(0)

	/**
	 * Holds the long-lived subscriptions. `onDestroy` calls `clear()`, which disposes them all but
	 * keeps the container usable.
	 */
	internal var disposables = CompositeDisposable()

	/**
	 * Each of these getters reads the `BriaGraph` graph on every access, so nothing is cached in
	 * the presenter.
	 */
	val settings: Settings get() = BriaGraph.settings
	private val accounts: IAccounts get() = BriaGraph.accounts
	val imData: ImData get() = BriaGraph.imData
	val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
	val buddies: Buddies get() = BriaGraph.buddies
	val ownPresenceManager: OwnPresenceManager get() = BriaGraph.ownPresenceManager
	val chatApi: ChatApi get() = BriaGraph.chatApi
	val collaborationController: CollaborationController get() = BriaGraph.collaborationController
	private val provisioning: IProvisioning get() = BriaGraph.provisioning
	private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
	private val isComposingSource: IsComposingSource get() = BriaGraph.isComposingSource

	/**
	 * A function reference. Every call builds a fresh `ContactFetcher.Builder`, so each lookup
	 * starts from a clean query.
	 */
	private val startContactsSearch: KFunction0<ContactFetcher.Builder>
		get() = BriaGraph::startContactsSearch
	internal val toaster: Toaster get() = BriaGraph.toaster
	val imListAdapterMentionsHelper: ImListAdapterMentionsHelper get() = BriaGraph.imListAdapterMentionsHelper
	private val drafts: DraftInstantMessages get() = BriaGraph.draftInstantMessages

	/**
	 * Parsing runs on io, and `InitConversationConsumer` also receives the result on io with this
	 * presenter and the original bundle. Failures go only to `CrashInDebug`. `userWantsToChatWith`
	 * also calls this to switch the screen to another conversation.
	 */
	@SuppressLint("CheckResult")
	fun initConversation(bundle: Bundle) {
		conversationData.parseFromBundle(bundle)
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(InitConversationConsumer(this, bundle),
						Consumer<Throwable> { CrashInDebug.with(TAG, it) })
				.addTo(disposables)
	}

	/**
	 * Wraps each path in a `FilePath` in the same order; an empty array gives an empty result.
	 */
	private fun getFileInfosForFileTransfer(filePaths: Array<String>): Array<FileInfo.FilePath> {
		return Array(filePaths.size) { FileInfo.FilePath(filePaths[it]) }
	}

	/**
	 * Merges the stored draft with text handed in from outside. Example: draft "hello" plus
	 * incoming "world" becomes "hello world". No draft plus "world" gives "world". Blank incoming
	 * text leaves the draft as it is, possibly null. `SET_INPUT_TEXT` fires in every case, with a
	 * null payload when there is neither.
	 */
	internal fun prepareInputText(incomingTextForTextEdit: String?) {
		val savedSpannable = drafts.retrieve(conversationData)
		var spannableText: Editable? = savedSpannable

		val newTextSpannable = incomingTextForTextEdit as CharSequence?

		if (!newTextSpannable.isNullOrBlank()) {
			if (spannableText == null) {
				spannableText = SpannableStringBuilder()
			}
			// The separator is added only after non-blank existing text, so a fresh builder gets
			// no leading space.
			if (spannableText.isNotBlank()) {
				spannableText.append(" ")
			}
			spannableText.append(newTextSpannable)
		}
		firePresenterEvent(Events.SET_INPUT_TEXT, spannableText)
	}

	/**
	 * Sets up everything that must outlive view subscriptions. Data changes become
	 * `CONVERSATION_UPDATED`, and removal of this conversation becomes `GO_UP`. By this point
	 * construction has finished, so the observer objects declared later in the class already
	 * exist.
	 */
	@SuppressLint("WrongConstant")
	@MainThread
	override fun onCreate() {
		super.onCreate()

		conversationData.dataChangedObservable
				.subscribe(Consumer<Any> { firePresenterEvent(Events.CONVERSATION_UPDATED) },
						Consumer<Throwable> { CrashInDebug.with(TAG, it) })
				.addTo(disposables)

		// The id is compared when each removal is emitted, so the filter follows whatever
		// conversation `conversationData` holds at that moment. A null id never matches.
		imData.observableOnConversationRemove
				.filter {
					val id = it.id
					return@filter id != null && id == conversationData.id
				}
				.subscribe(Consumer<ImConversationData> { firePresenterEvent(Events.GO_UP) },
						Consumer<Throwable> { Log.e(TAG, "Error occurred on conversation remove stream: ", it) })
				.addTo(disposables)

		buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
		accounts.run {
			attachChangeObserver(this@ConvPresenter)
			attachStateObserver(this@ConvPresenter)
		}
		settings.run {
			attachWeakObserver(this@ConvPresenter, observedSettings)
			attachWeakOwnerObserver(this@ConvPresenter)
		}
		mNetworkModule?.attachWeakObserver(this)
		keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
	}

	/**
	 * The chat API observer is attached only while a view is subscribed, so delivery failure
	 * toasts are raised only then; `onUnsubscribe` detaches it.
	 */
	@MainThread
	override fun onSubscribe() {
		super.onSubscribe()
		chatApi.attachObserver(mChatApiObserver)
	}

	override fun onUnsubscribe() {
		super.onUnsubscribe()
		chatApi.detachObserver(mChatApiObserver)
	}

	/**
	 * Undoes `onCreate`. The invite and add-participant subscriptions are held outside
	 * `disposables`, so they are disposed one by one before the composite is cleared.
	 * `super.onDestroy()` runs last.
	 */
	@MainThread
	override fun onDestroy() {
		buddies.observable.detachObserver(mBuddyCtrlObserver)
		accounts.run {
			detachChangeObserver(this@ConvPresenter)
			detachStateObserver(this@ConvPresenter)
		}
		settings.detachObserver(this)
		mNetworkModule?.detachObserver(this)
		dataProvider.clean()
		mInviteDisposable?.dispose()
		addParticipantsDisposable?.dispose()
		disposables.clear()
		super.onDestroy()
	}

	/*
	 * Helpers
	 */
	val title: String
		get() = if (conversationType === ChatType.SMS && participantList.size > 1) {
			// SMS with two or more participants shows the group SMS label. Collab and group chats
			// show the group chat label. Anything else uses the conversation's own title; for
			// example, an SMS to one number shows that title.
			getString(R.string.tGroupSms)
		} else if (isCollab || conversationData.isGroupChat) {
			getString(R.string.tGroupChat)
		} else {
			conversationData.conversationTitle
		}

	/**
	 * Chat rooms and collab sessions have no single buddy presence to show.
	 */
	val isPresenceIconVisible: Boolean
		get() = !conversationData.isChatRoom && !conversationData.isCollab()

	/**
	 * The order of cases matters: a chat room always shows the available group icon, while a group
	 * chat shows it only when its room is ACTIVE. Otherwise it uses the buddy's presence icon,
	 * falling back to the unknown icon when there is no buddy, presence or status.
	 */
	open val presenceIcon: Drawable
		get() = when {
			conversationData.isChatRoom -> resources.getDrawable(R.drawable.icon_group_available)
			conversationData.isGroupChat -> {
				if (conversationData.chatRoom?.state == ChatRoomState.ACTIVE) {
					resources.getDrawable(R.drawable.icon_group_available)
				} else {
					resources.getDrawable(R.drawable.icon_group_disabled)
				}
			}
			conversationData.isSmsType -> resources.getDrawable(R.drawable.im_sms_icon)
			else -> {
				conversationData.buddyIfAvailabe?.presence?.status?.getIcon(context) ?: resources.getDrawable(R.drawable.ic_presence_unknown)
			}
		}

	/**
	 * A chat room shows its topic and anything else shows the buddy's presence note. A missing
	 * value gives an empty string rather than null.
	 */
	open val subtitleText: String
		get() = if (conversationData.isChatRoom) {
			conversationData.chatRoom?.topic ?: ""
		} else {
			conversationData.buddyIfAvailabe?.presence?.getPresenceNote(context) ?: ""
		}

	/**
	 * Trims the text by hand, then sends it to the chat room if there is one, otherwise to the
	 * stored IM conversation. Returns false for blank text or a conversation not yet created.
	 */
	fun sendMessage(message: String): Boolean {
		Log.d(TAG, "Sending message...")
		// Detect empty message: remove whitespaces from both sides
		var s = 0
		var e = message.length - 1
		var startFound = false
		var shouldBreak = false
		// Phase one moves `s` forward to the first character above a space; phase two moves `e`
		// back to the last one. Any character at or below the space code, control characters
		// included, counts as blank. Example: "  hi \n" ends with s=2, e=3, giving "hi".
		while (!shouldBreak && s <= e) {
			val char = message[if (!startFound) s else e]
			val c = char <= ' '
			if (!startFound) {
				if (c) {
					s++
				} else {
					startFound = true
				}
			} else {
				if (c) {
					e--
				} else {
					shouldBreak = true
				}
			}
		}
		// For all-blank input `s` ends at `e + 1`, so the result is empty. Example: "   " gives
		// s=3, e=2, which is `subSequence(3, 3)`. An empty message starts with e=-1 and gives
		// `subSequence(0, 0)`.
		val trimmedMessage = message.subSequence(s, e + 1).toString()
		if (trimmedMessage.isNotEmpty()) {
			settings.run {
				var value = trimmedMessage
				if (getBool(ESetting.FeatureInsertUnicodeEmoticons)) {
					value = EmoticonUtils.injectEmoticons(trimmedMessage)
				}
				// This check comes after emoticon injection, so non-blank text for an uncreated
				// conversation is dropped and reported as false.
				if (!conversationData.isCreated) {
					return false
				}
				if (conversationData.chatRoom != null) {
					conversationData.chatRoom?.let { chatApi.sendMessage(it, value) }
				} else {
					conversationData.imConversationData?.let { chatApi.sendMessage(it, value) }
				}
				return true
			}
		} else {
			Log.w(TAG, "Blank message.")
			return false
		}
	}

	val conversationType: ChatType
		get() = conversationData.type

	fun isSMS(): Boolean {
		return conversationData.isSmsType
	}

	fun isImType(): Boolean {
		return conversationData.isImType
	}

	/**
	 * Always a one-element list: the participant key, or an empty string when there is none.
	 */
	val phoneList: ArrayList<String>
		get() = ArrayList<String>(listOf(conversationData.participantKey ?: ""))

	/**
	 * Runs after every list load. An empty, finished, non-chat-room list deselects everything.
	 * Otherwise a bundle is published: for a created conversation it carries the id, action and a
	 * session type, where SMS takes precedence over chat room, and IM is the fallback. An
	 * uncreated conversation still publishes, with an empty bundle.
	 */
	internal fun publishActiveConversation() {
		if (dataProvider.isEmpty && !dataProvider.loading.get() && !isChatRoom) {
			val resultBundle = Bundle()
			resultBundle.putString(KEY_CHAT_ACTION, "DESELECT_ALL_CONVERSATIONS")
			firePresenterEvent(Events.DESELECT_ALL_CONVERSATIONS, resultBundle)
		} else {
			val resultBundle = Bundle()
			if (conversationData.isCreated) {
				resultBundle.putLong("CONVERSATION_ID", conversationData.id)
				resultBundle.putString(KEY_CHAT_ACTION, "SELECT_ACTIVE_CONVERSATION")
				resultBundle.putSerializable("SESSION_TYPE",
						if (conversationData.isSmsType) ConversationListDataProvider.FilterType.SMS
						else if (conversationData.isChatRoom) ConversationListDataProvider.FilterType.CHAT_ROOM
						else ConversationListDataProvider.FilterType.IM)
			}
			firePresenterEvent(Events.PUBLISH_ACTIVE_CONVERSATION, resultBundle)
		}
	}

	/**
	 * The search runs on io and results come back on the main thread. The field is replaced by the
	 * match, or set to null. A found display name also becomes the conversation text and a
	 * `TITLE_UPDATED` event, and the menu is invalidated either way.
	 */
	internal fun findContactByNumberAsync(number: String) {
		BriaGraph.startContactsSearch().byNumber(number)
				.asSingle()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(Consumer<Optional<Contact?>> { optional ->
					contact = if (optional.hasValue) optional.value else null
					contact?.displayName?.let {
						conversationData.setConversationText(it)
						firePresenterEvent(Events.TITLE_UPDATED, it, 100)
					}
					firePresenterEvent(Events.INVALIDATE_MENU)
				},
						Consumer<Throwable> { CrashInDebug.with(TAG, it) })
				.addTo(disposables)
	}

	val isGroupChat: Boolean
		get() = conversationData.isGroupChat

	/**
	 * Returns the string resource explaining why sending is blocked, or 0 when it is allowed; an
	 * uncreated conversation also returns 0. Checks run in priority order: lock screen, missing or
	 * disabled account, then per-type rules. Example: an SMS conversation on an enabled,
	 * registered account with IsSMS off yields `tSmsDisabledForThisAccount`.
	 */
	fun canSendMessages(): Int {
		var resId = 0
		if (!conversationData.isCreated) return resId

		// Messages can't be sent while the keyguard is locked
		if (keyguardManager?.isKeyguardLocked == true) {
			return R.string.tCallQuickResponsesErrorHint
		}

		val account = conversationData.account
		if (account == null || !account.isEnabled) {
			resId = R.string.tNoAccountActive
		} else if (account.state !== ERegistrationState.Registered && conversationData.isSmsType) {
			resId = getSMSIMPresenceErrorMsg()
		} else if (conversationData.isImType && account.type !== EAccountType.Xmpp && !account.getBool(EAccountSetting.IsIMPresence)) {
			resId = R.string.tIMAndPresenceDisabledForThisAccount
		} else if (conversationData.isSmsType && !account.getBool(EAccountSetting.IsSMS)) {
			resId = R.string.tSmsDisabledForThisAccount
		} else {
			val chatRoom = conversationData.chatRoom
			if (conversationData.isChatRoom && conversationData.isLeft ||
					conversationData.isChatRoom && chatRoom?.isOffline == true) {
				resId = R.string.tUserLeftChatRoom
			} else if (conversationData.isGroupChat && conversationData.chatRoom?.isOffline == true) {
				resId = R.string.tBuddiesGroupChatNotCapable
			} else if (conversationData.isChatRoom) {
				// The waiting message appears only when the chat service for this account is
				// available and the room is not yet active. An unavailable service leaves the
				// result at 0.
				val userAtDomainForAccount = ImpsUtils.getUserAtDomainForAccount(account)
				if (chatApi.isServiceAvailable(userAtDomainForAccount)) {
					if (!chatApi.chatRoomApi.isChatRoomActive(Jid.fromString(conversationData.chatRoomKey))) {
						resId = R.string.tWaitingStatus
					}
				}
			}
		}
		return resId
	}

	/**
	 * Both the global `FeatureX` setting and the account's Hardwired flag must be set; a missing
	 * account gives false.
	 */
	fun isHardwiredSession(): Boolean {
		var isHardwired = false
		if (settings.getBool(ESetting.FeatureX)) {
			val account = conversationData.account
			if (account != null && account.getBool(EAccountSetting.Hardwired)) {
				isHardwired = true
			}
		}
		return isHardwired
	}

	val accountUserAtDomain: String
		get() = conversationData.accountId

	/**
	 * Backed by the draft store keyed by `conversationData`. Setting null, as deleting a
	 * conversation does, clears the saved draft.
	 */
	var lastUnsentMessage: Editable?
		get() = drafts.retrieve(conversationData)
		set(input) {
			drafts.store(conversationData, input)
		}

	/**
	 * Example: 42 gives "42 / 160". The denominator is fixed text and is independent of
	 * `messageMaxLength`.
	 */
	fun getSMSCounterValue(textLength: Int): String {
		return "" + textLength + " / 160"
	}

	/**
	 * Does nothing until the conversation is created, since there is no id to report on.
	 */
	fun sendTypingNotification(isTyping: Boolean) {
		if (conversationData.isCreated) {
			chatApi.setComposingMessage(conversationData.id, conversationData.type, isTyping)
		}
	}

	/**
	 * A bundle without the key gives false, whatever the current id is.
	 */
	fun isSameId(bundle: Bundle): Boolean {
		return bundle.containsKey("CONVERSATION_ID") && bundle.getLong("CONVERSATION_ID") == conversationData.id
	}

	fun showCounterVisibility(): Boolean {
		return (conversationData.isCreated
				&& conversationData.isSmsType
				&& settings.getBool(ESetting.FeatureLimitSMSCompositionLength))
	}

	/**
	 * Needs a created conversation on a registered account and never a SIP one. XMPP one-to-one
	 * chats qualify when the participant supports group chat. PCR group chats qualify only while
	 * ACTIVE with fewer than 10 participants, so a tenth participant closes it. Every other type
	 * returns false.
	 */
	fun canAddMoreParticipants(): Boolean {
		val account = conversationData.account
		val conversationType = conversationData.type

		return if (!conversationData.isCreated ||
				account == null ||
				account.state != ERegistrationState.Registered ||
				conversationType === ChatType.SIP) {
			false
		} else {
			(conversationType === ChatType.XMPP &&
					chatApi.isGroupChatCapable(conversationData.participantKey ?: "")) ||
					(conversationType === ChatType.PCR_GROUPCHAT &&
							conversationData.participantsSet.size < 10 &&
							conversationData.chatRoom?.state == ChatRoomState.ACTIVE)
		}
	}

	/**
	 * Needs an active SIP account and a one-to-one conversation. SMS allows exactly one
	 * participant. XMPP needs a buddy vCard with a softphone or at least one phone. Any other type
	 * passes once the earlier checks hold.
	 */
	open fun canCall(): Boolean {
		val regAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
		return (conversationData.isCreated
				&& !regAccounts.isEmpty()
				&& !conversationData.isGroupChat && !conversationData.isCollab() && !conversationData.isChatRoom
				&& (when (conversationData.type) {
			ChatType.SMS -> conversationData.participantsSet.size == 1
			ChatType.XMPP -> {
				val xmppBuddy = conversationData.buddyIfAvailabe as XmppBuddy?
				xmppBuddy?.let {
					val vCard = it.vCard
					vCard != null
							&& (!TextUtils.isEmpty(it.vCard.softphone)
							|| !vCard.phoneList.isNullOrEmpty())
				} ?: false
			}
			else -> {
				true
			}
		}))
	}

	fun collabEnabled(): Boolean {
		return collaborationController.isCollabAvailable
	}

	/**
	 * Quick replies need a created conversation on an enabled, registered account, not collab, and
	 * one usable channel. Usable means IM on XMPP or with IM presence, SMS with the SMS flag, or a
	 * chat room reported active.
	 */
	fun cannedEnabled(): Boolean {
		if (!conversationData.isCreated) return false
		val account = conversationData.account
		var isCanned = false
		if (account != null) {
			val xmppOk = conversationData.isImType && (account.type === EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))
			val chatRoomOk = conversationData.chatRoom != null && isChatRomActive
			val smsOk = conversationData.isSmsType && account.getBool(EAccountSetting.IsSMS)
			isCanned = account.isEnabled && (account.state === ERegistrationState.Registered)
					&& (xmppOk || smsOk || chatRoomOk) && !conversationData.isCollab()
		}

		return isCanned
	}

	/**
	 * True for any created conversation that is not a chat room. Chat rooms also need the chat
	 * room API to report the room active.
	 */
	private val isChatRomActive: Boolean
		get() {
			return conversationData.isCreated &&
					!(conversationData.isChatRoom && !chatApi.chatRoomApi.isChatRoomActive(Jid.fromString(conversationData.chatRoomKey)))
		}

	/**
	 * Shown for a stored IM or SMS conversation or for a PCR group chat room.
	 */
	fun isDeleteConversationMenuItemVisible(): Boolean {
		return conversationData.imConversationData != null || conversationData.chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId
	}

	fun isDeleteSelectedMessagesVisible(): Boolean {
		return conversationData.imConversationData != null
	}

	/**
	 * Only the owner of an active room that is not a PCR group chat may delete it.
	 */
	fun isDeleteChatRoomMenuItemVisible(): Boolean {
		return isChatRomActive
				&& conversationData.chatRoom?.isUserOwner == true
				&& conversationData.chatRoom?.type != ChatType.PCR_GROUPCHAT.typeId
	}

	/**
	 * A non-owner may leave an active non-PCR room. A chat room that has gone offline can always
	 * be left.
	 */
	fun isLeaveRoomMenuItemVisible(): Boolean {
		return (isChatRomActive
				&& conversationData.chatRoom?.isUserOwner == false
				&& conversationData.chatRoom?.type != ChatType.PCR_GROUPCHAT.typeId)
				|| (isChatRoom && conversationData.chatRoom?.isOffline == true)
	}

	/**
	 * Offered only for a one-to-one, non-SMS, non-collab conversation with no known buddy, on a
	 * registered account that has IM presence on or is XMPP.
	 */
	fun canSaveBuddy(): Boolean {
		return (!isGroupChat &&
				!isChatRoom &&
				!conversationData.isCollab() &&
				conversationData.buddyIfAvailabe == null &&
				!conversationData.isSmsType &&
				conversationData.account?.state === ERegistrationState.Registered &&
				(conversationData.account?.getBool(EAccountSetting.IsIMPresence) == true || conversationData.account?.type == EAccountType.Xmpp))
	}

	// Conversation Action menu
	fun handleSaveBuddy() {
		// Checks are ordered: XMPP while own presence is offline is refused first, then an empty
		// participant set. Otherwise only the first participant is used.
		if (ownPresenceManager.presence.isStatusOffline && conversationData.account?.type == EAccountType.Xmpp) {
			firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
			return
		}

		if (conversationData.participantsSet.isEmpty()) {
			firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
			return
		}

		val bundle = Bundle()
		conversationData.participantsSet.first()?.let {
			conversationData.account?.let {
				bundle.putString(KEY_ACCOUNT_NICKNAME, it.nickname)
			}
			// `it` here is the first participant again, since the account `let` above has closed.
			// SIP opens the contact edit screen in add mode, XMPP opens the add-buddy screen, and
			// other types do nothing.
			when (it.type) {
				EAccountType.Sip -> {
					bundle.putSerializable(KEY_SCREEN_ACTION, ACTION_ADD)
					bundle.putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
					bundle.putString(KEY_CONTACT_PHONE_NUMBER, it.remoteAddress)
					bundle.putInt(KEY_PHONE_TYPE, -999)
					bundle.putString(KEY_DISPLAY_NAME, conversationData.imConversationData?.displayName)

					firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)
				}
				EAccountType.Xmpp -> {
					bundle.putString("KEY_REMOTE_ADDRESS", it.remoteAddress)
					conversationData.account?.let {
						bundle.putString("KEY_ACCOUNT_IDENTIFIER", it.identifier)
					}
					firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, bundle)
				}
				else -> {
				}
			}
		}
	}

	/**
	 * Only single-participant SMS conversations whose number matched no contact.
	 */
	fun canSaveContact(): Boolean {
		return conversationData.isSmsType && contact == null && conversationData.participantsSet.size == 1
	}

	/**
	 * Limited to SIP conversations, and then to whichever save action is allowed.
	 */
	fun canAddToExisting(): Boolean {
		return conversationData.type === ChatType.SIP && (canSaveBuddy() || canSaveContact())
	}

	/**
	 * Needs a participant key and an SMS conversation. It opens contact editing in add mode,
	 * prefilled with the participant's number.
	 */
	fun handleSaveContact() {
		conversationData.participantKey?.let {
			val participant = Participant(it)
			if (conversationData.isSmsType) {
				Bundle(4).run {
					putSerializable(KEY_SCREEN_ACTION, ACTION_ADD)
					putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS)
					putString(KEY_CONTACT_PHONE_NUMBER, participant.numberForContact)
					putInt(KEY_PHONE_TYPE, 2)

					firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, this)
				}
			}
		}
	}


	/**
	 * Only SIP participants are handled. The account nickname is added only if an account matches
	 * the participant's account and SIP type; the screen opens in edit mode for `contactId` either
	 * way.
	 */
	fun handleAddToExisting(contactId: String) {
		conversationData.participantKey?.let {
			val participant = Participant(it)
			if (participant.type === EAccountType.Sip) {
				val bundle = Bundle(7)
				accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, EAccountType.Sip))?.let { account->
						bundle.putString(KEY_ACCOUNT_NICKNAME, account.nickname)
				}
				bundle.run {
					putSerializable(KEY_SCREEN_ACTION, ACTION_EDIT)
					putString("CONTACT_ID", contactId)
					putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
					putString(KEY_CONTACT_PHONE_NUMBER, participant.remoteAddress)
					putInt(KEY_PHONE_TYPE, -999)
					firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, this)
				}
			}
		}
	}

	/**
	 * Null for group chats and chat rooms. IM conversations use the buddy, and other types use the
	 * matched contact. Each returns null when nothing is known.
	 */
	fun getParticipantBundle(): Bundle? {
		if (!isGroupChat && !isChatRoom) {
			return if (conversationData.isImType) {
				conversationData.buddyIfAvailabe?.let {
					buddyToBundle(it)
				}
			} else {
				contact?.let { getContactBundle(it) }
			}
		}
		return null
	}

	/**
	 * SIP buddies are identified by contact id and XMPP buddies by unique identifier. Any other
	 * subtype reports in debug and returns an empty, non-null bundle, which `canViewContact` still
	 * counts as viewable.
	 */
	private fun buddyToBundle(buddy: Buddy) =
			when (buddy) {
				is SipBuddy -> {
					Bundle().apply {
						putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
						putString("CONTACT_SUB_TYPE", "SIP")
						putString("CONTACT_ID", buddy.getContactId())
					}
				}
				is XmppBuddy -> {
					Bundle().apply {
						putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
						putString("CONTACT_SUB_TYPE", "XMPP")
						putString("KEY_BUDDY_ID", buddy.getUniqueIdentifier())
					}
				}
				else -> {
					CrashInDebug.with(TAG, "Buddy..? $buddy")
					Bundle()
				}
			}

	private fun getContactBundle(contact: Contact?) =
			Bundle().apply {
				putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
				putString("CONTACT_SUB_TYPE", "SIP")
				putString("CONTACT_ID", contact?.id)
			}

	/**
	 * A copy of the buddy keys, so callers may change it freely.
	 */
	val participantList: ArrayList<String>
		get() = ArrayList<String>(conversationData.participantsSet.setOfBuddyKeys)

	/**
	 * With provisioning on, a logged-out user cannot call. `canCall` is checked again here because
	 * the menu may be stale. SIP and SMS dial a number, XMPP goes through the buddy's numbers, and
	 * other types do nothing.
	 */
	fun call() {
		if (settings.getBool(ESetting.FeatureProvisioning) && provisioning.loginState != EProvisioningState.LoggedIn) {
			Log.w(TAG, "call - Trying to call when logged out")
			return
		}
		if (!canCall()) {
			Log.w(TAG, "call - Trying to call with no registered accounts")
			return
		}
		if (conversationData.isSipType() || conversationData.isSmsType) {
			callSipNumber()
		} else if (conversationData.type === ChatType.XMPP) {
			callXmppBuddy()
		}
	}

	/**
	 * Dials the first participant's address. SMS_API conversations always use the primary account,
	 * and other types fall back to it when they have none. Without a nickname no call is placed.
	 * On failure the phone controller's last error, if any, goes to the view as `ON_IM_ERROR`.
	 */
	open fun callSipNumber() {
		val firstKey = conversationData.participantsSet?.firstParticipantKey
		if (TextUtils.isEmpty(firstKey)) {
			return
		}
		val callAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(firstKey)
		val displayName = conversationData.conversationTitle
		var account = conversationData.account
		if (conversationType === ChatType.SMS_API) {
			account = accounts.getPrimaryAccount()
		}
		if (account == null) {
			account = accounts.getPrimaryAccount()
		}
		val nickname = account?.nickname
		if (TextUtils.isEmpty(nickname)) {
			return
		}
		BIAnalytics.get().reportUIClick("dial-from-IM")
		val callResult = phoneCtrl.call(callAddress, nickname, displayName, CallData.ECallType.Generic);
		if (!callResult) {
			phoneCtrl.lastError?.let {
				firePresenterEvent(Events.ON_IM_ERROR, it)
			}
		}
	}

	/**
	 * A missing or non-XMPP buddy stops with a debug report. One number is dialled directly,
	 * several raise the chooser event with the buddy, and none is only logged.
	 */
	private fun callXmppBuddy() {
		val xmppBuddy = conversationData.buddyIfAvailabe ?: let {
			CrashInDebug.with(TAG, "Buddy not found.")
			return
		}

		val xBuddy = xmppBuddy as? XmppBuddy ?: let {
			CrashInDebug.with(TAG, "Not an XMPP buddy.")
			return
		}

		val numbers = ChooseNumberOfXmppBuddyPresenter.getNumbers(xBuddy)
		when {
			numbers.isEmpty() -> {
				Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
			}
			numbers.size == 1 -> {
				callXmppNumber(numbers[0])
			}
			numbers.size > 1 -> {
				firePresenterEvent(Events.SHOW_XMPP_NUMBER_CHOOSER, xBuddy)
			}
		}
	}

	/**
	 * Uses the primary account rather than the conversation's account, and an empty display name
	 * when there is no buddy.
	 */
	fun callXmppNumber(number: String?) {
		val xmppBuddy = conversationData.buddyIfAvailabe
		val displayName = xmppBuddy?.displayName ?: ""
		phoneCtrl.call(number, accounts.primaryAccount, displayName)
	}


	/**
	 * IM conversations and chat rooms need the ImPresence setting, and SMS needs the Sms setting;
	 * if that setting is off, the screen is closed.
	 */
	internal fun validateConversation() {
		if ((conversationData.isImType || conversationData.chatRoom != null) && !settings.getBool(ESetting.ImPresence)) {
			cleanAndGoUp()
		} else if (conversationData.isSmsType) {
			if (!settings.getBool(ESetting.Sms)) {
				cleanAndGoUp()
			}
		}
	}

	/**
	 * After deleting, each selected file transfer is also rejected through the chat API. The
	 * success toast is shown whatever the outcome.
	 */
	fun deleteSelectedMessages() {
		dataProvider.deleteSelectedMessages()
		dataProvider.getSelectedFileTransferMessages().forEach {
			chatApi.rejectMessage(it)
		}
		firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess))
	}

	/**
	 * Runs off the calling thread. For a created conversation it stops the typing indicator and
	 * clears the draft. It then removes the stored conversation and deletes the room, whichever
	 * exist. Last, it toasts and leaves the screen.
	 */
	fun handleDeleteConversation() {
		offloadLightWork(Runnable {
			if (conversationData.isCreated) {
				sendTypingNotification(false)
				lastUnsentMessage = null
				conversationData.imConversationData?.let {
					imData.removeConversation(it)
				}
				conversationData.chatRoom?.let {
					chatApi.chatRoomApi.deleteRoomAsync(it)
				}
				firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
				cleanAndGoUp()
			}
		})
	}

	/**
	 * The warning about transfers that cannot be forwarded is shown at once, but forwarding still
	 * goes ahead. Only the selected text is put in the bundle; an invalid buddy key aborts with a
	 * toast and clears the selection.
	 */
	fun forwardSelectedMessagesTo(buddyList: ArrayList<String>) {
		val selectedMessages = dataProvider.getSelectedFileTransferMessages()

		if (selectedMessages.filter { !it.isTransferValidForForwarding }.any()) {
			firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
		}

		offloadLightWork(Runnable {
			if (!isBuddyListValid(buddyList)) {
				firePresenterEvent(Events.CLEAR_SELECTION)
				firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
				return@Runnable
			}
			val bundle = Bundle()
			bundle.putStringArrayList("BUDDY_IDS", buddyList)
			bundle.putString("INPUT_TEXT", dataProvider.getSelectedMessagesAsString().text)
			firePresenterEvent(Events.FORWARD_MESSAGES, bundle)
		})
	}

	// returns false if there is a newBuddyKey without an account
	internal fun isBuddyListValid(buddyList: ArrayList<String>): Boolean {
		// An empty list passes, since `any` finds nothing.
		return !buddyList.any { BuddyKeyUtils.getAccountFromNewBuddyKey(it) == "NO_ACCOUNT_ID" }
	}

	/**
	 * Forwarding by SMS needs exactly one active SMS account; zero or several clear the selection
	 * and show a toast. The conversation type in the bundle follows that account's type.
	 */
	fun forwardSMSTo(numbers: ArrayList<PhoneNumber>) {
		offloadLightWork(Runnable {
			val phoneAcc = accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
			val activeSMS = if (phoneAcc.size == 1) phoneAcc[0] else null
			if (activeSMS == null) {
				firePresenterEvent(Events.CLEAR_SELECTION)
				firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
			} else {
				val textToForward = dataProvider.getSelectedMessagesAsString().text
				val bundle = Bundle()
				bundle.run {
					if (activeSMS.type === EAccountType.SmsApi) {
						putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
					} else {
						putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
					}
					putString("KEY_ACCOUNT", activeSMS.nickname)
					putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
					putString("INPUT_TEXT", textToForward)

					firePresenterEvent(Events.FORWARD_MESSAGES, bundle)
				}
			}
		})
	}

	// Add Participants
	private var mInviteDisposable: Disposable? = null
	internal var forwardToGroupChatDisposable: Disposable? = null
	/**
	 * Only one group chat creation request is live at a time; a new one disposes the previous one,
	 * and `onDestroy` disposes the last.
	 */
	private var addParticipantsDisposable: Disposable? = null

	/**
	 * From a one-to-one chat this creates a new group chat from the chosen buddies plus the
	 * current participants. Timeout and error toast, and success fires `START_CONVERSATION` with
	 * the new room id. Inside a group chat, participants are added to the existing room instead.
	 */
	fun addParticipants(buddyList: ArrayList<String>) {
		if (!canAddMoreParticipants()) {
			firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
			return
		}
		if (!conversationData.isGroupChat) {
			addParticipantsDisposable?.dispose()
			addParticipantsDisposable = chatApi
					.chatRoomApi
					.createGroupChat(buddyList.toList() + conversationData.participantsSet.map { it.key })
					.subscribe(
							{result ->
								ensure {
									when (result) {
										ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> {
											toaster
													.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
										}
										is ChatRoomApiImpl.StartNewGroupChatResult.Error -> {
											toaster.toastLongWhenInForeground(result.message)
										}
										is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
											val bundle = Bundle().apply {
												putLong("CHAT_ROOM", result.chatRoom.id)
											}
											firePresenterEvent(Events.START_CONVERSATION, bundle)
										}
									}
								}
							},
							{ CrashInDebug.with(TAG, it) })
		} else {
			// Only PCR group chat rooms take new participants. Buddy keys that cannot be turned
			// into XMPP participant keys are dropped before their JIDs are sent.
			conversationData.chatRoom
					?.takeIf { it.type == ChatType.PCR_GROUPCHAT.typeId }
					?.run {
						buddyList
								.mapNotNull { buddyKey -> BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(buddyKey) }
								.map { it.jid }
								.let {
									chatApi.chatRoomApi.addParticipantsToGroupChat(conversationData.chatRoom!!, it)
								}
					}
		}
	}

	/**
	 * XMPP only, on a registered account with remote sync turned on; a missing account gives
	 * false.
	 */
	fun remoteSyncEnabled(): Boolean {
		return  conversationData.isCreated &&
				conversationData.type === ChatType.XMPP &&
				conversationData.account?.state == ERegistrationState.Registered &&
				conversationData.account?.getBool(EAccountSetting.RemoteSyncEnabled) == true
	}

	/**
	 * Clears the conversation and the message data before telling the view to leave, so nothing
	 * stale is shown if the presenter is reused.
	 */
	internal fun cleanAndGoUp() {
		conversationData.clean()
		dataProvider.clean()
		Log.getCallerStackStr(20) // nothing, just consume
		firePresenterEvent(Events.GO_UP)
	}

	// SETTINGS
	override fun onOwnerChanged() {
		cleanAndGoUp()
	}

	/**
	 * The `settings` parameter is only the set of changed keys, so current values are read through
	 * `this.settings`. Example: ImPresence turned off while an IM conversation is open closes it;
	 * the Sms branch is checked only when the first branch does not match.
	 */
	override fun onSettingsChanged(settings: Set<ESetting>) {
		if (!conversationData.isCreated) {
			return
		}

		if (settings.contains(ESetting.ImPresence) && conversationData.isImType) {
			if (!this.settings.getBool(ESetting.ImPresence)) {
				cleanAndGoUp()
			}
		} else if (settings.contains(ESetting.Sms)) {
			if (conversationData.isSmsType) {
				if (!this.settings.getBool(ESetting.Sms)) {
					cleanAndGoUp()
				}
			}
		}
	}

	// ACCOUNTS
	override fun onStateChanged(account: Account, state: ERegistrationState) {
		// Only state changes of this conversation's own account refresh the chat state.
		if (conversationData.account == account) {
			firePresenterEvent(Events.CHAT_STATE_CHANGED)
		}
	}

	/**
	 * Changes at the registration channel level are ignored.
	 */
	override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {

	}

	/*
 	 *  BUDDY CONTROLLER
 	 */

	private val mBuddyCtrlObserver = object : Buddies.IObserver {
		// Removals and list updates always refresh the participants bar for group chats, or the
		// action bar otherwise. Presence changes go through an overridable filter first.
		override fun onBuddyRemoved(buddy: Buddy) {
			firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
		}

		override fun onBuddyPresenceChanged(buddy: Buddy) {
			handleBuddyPresenceChanged(buddy)
		}

		override fun onBuddyListUpdated() {
			firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
		}
	}

	/**
	 * Refreshes only when the buddy whose presence changed is a participant of a created
	 * conversation.
	 */
	protected open fun handleBuddyPresenceChanged(buddy: Buddy) {
		if (conversationData.isCreated && conversationData.participantsSet.containtsBuddyKey(buddy.uniqueIdentifier)) {
			firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
		}
	}

	/**
	 * When `addedAccounts` is present, only it is checked; otherwise removed and updated accounts
	 * are combined. Example: added [A] and removed [B] checks only A. A null argument gives an
	 * empty list.
	 */
	override fun onAccountsChanged(SIPAccountsToLogin: AccountsChangeInfo?) {
		val changes = SIPAccountsToLogin?.addedAccounts
				?: ((SIPAccountsToLogin?.removedAccounts ?: ArrayList())
				+ (SIPAccountsToLogin?.updatedAccounts ?: ArrayList()))

		if (conversationData.account != null
				&& changes.contains(conversationData.account)) {
			firePresenterEvent(Events.CHAT_STATE_CHANGED)
		}
	}

	// NETWORK
	override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
		firePresenterEvent(Events.INVALIDATE_MENU)
	}

	override fun onNetworkDisconnected() {
		firePresenterEvent(Events.INVALIDATE_MENU)
	}

	/**
	 * Handles the voice input result: on success the first recognised phrase is sent to the view
	 * to add to the message. Other request codes only reach the base class.
	 */
	override fun onActivityResult(a: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(a, requestCode, resultCode, data)
		// Voice input result
		if (requestCode == 524) {
			if (resultCode == Activity.RESULT_OK) {
				val voiceSearch = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
				if (voiceSearch != null && voiceSearch.size > 0) {
					Log.d(TAG, "Voice Input got this: " + voiceSearch[0])
					firePresenterEvent(Events.ADD_MESSAGE_WORD, voiceSearch[0])
				}
			}
		}
	}

	/**
	 * True only if some installed activity handles speech recognition and the voice input setting
	 * is on.
	 */
	val isVoiceInputEnabled: Boolean
		get() {
			val packageManager = context.packageManager
			val activities = packageManager.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
			return (activities.size > 0 && settings.getBool(ESetting.FeatureVoiceInput))
		}

	val messageMaxLength: Int
		get() = 1000

	/**
	 * Builds the "To" line with one rounded chip per participant. Contacts are looked up
	 * synchronously for each participant on the calling thread. A chip uses the active colour when
	 * the room counts as active and the buddy is not Offline. Non-PCR conversations always count
	 * as active, and a participant with no buddy also gets the active colour.
	 */
	val participantsText: CharSequence
		get() {
			val to = context.getString(R.string.tTo).substring(0, context.getString(R.string.tTo).length)
			val spanStringBuilder = SpannableStringBuilder(to)
			val conversationType = conversationType
			val activeRoom = if (conversationType == ChatType.PCR_GROUPCHAT) {
				val chatRoom = conversationData.chatRoom
				ChatRoomState.ACTIVE == chatRoom?.state
			} else {
				true
			}
			val participantsList = conversationData.participantsSet.list
			for (participant in participantsList) {
				val builder = startContactsSearch()
				val contact = builder.byNumber(participant.remoteAddress).synchronous()
				val displayName = contact?.displayName ?: Participant.getNickName(participant.remoteAddress)
				val roomName = SpannableString(" " + displayName + " ")
				val background = if (activeRoom && participant.buddy?.presence?.status != EPresenceStatus.Offline) {
					R.color.participant_background_active_color
				} else {
					R.color.participant_background_inactive_color
				}
				roomName.setSpan(RoundedBackgroundSpan(context, background, R.color.black), 0, roomName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
				spanStringBuilder.append("  ")
				spanStringBuilder.append(roomName)
			}

			return spanStringBuilder
		}

	// Returns a short participant list of display names
	val participantNames: String
		get() {
			// Each address resolves to a contact's display name by a synchronous search, or to the
			// participant nickname when there is no match.
			val list = conversationData.participantsSet.list
					.map { it.remoteAddress }
					.map { it to startContactsSearch().byNumber(it).synchronous() }
					.map { (address, contact) -> if (contact != null) contact.displayName else Participant.getNickName(address) }

			return ParticipantsSet.getShortParticipantList(context, list)
		}

	val isCollab: Boolean
		get() = conversationData.type === ChatType.GROUPCHAT_COLLAB

	fun shouldParseHyperlinks(): Boolean {
		return settings.getBool(ESetting.ImHyperlinkPreview)
	}

	/**
	 * Subscribes on io with no switch back to the main thread, so the failure toast is fired from
	 * a background thread. Here the toast payload is a resource id rather than a string.
	 */
	fun sendImages(selectedImages: Array<FileInfo.FilePath>) {
		chatApi.sendImages(selectedImages, conversationData.id)
				.subscribeOn(Schedulers.io())
				.subscribe(Consumer<Boolean> {
					if (!it) {
						firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
					}
				},
						Consumer<Throwable> { CrashInDebug.with(TAG, it) })
				.addTo(disposables)
	}

	fun isFileTransferEnabled(): Boolean {
		// File transfer is supported only over XMPP
		return conversationData.type === ChatType.XMPP &&
				settings.getBool(ESetting.FeatureFileTransfer)
	}

	/**
	 * With no live conference, it waits for the invite URL, sends it into this chat as a message,
	 * then starts the collaboration. A live conference is joined instead. Only the latest invite
	 * subscription is kept.
	 */
	fun startHostWithParticipantInvite() {
		if (!collaborationController.isConferenceLive) {
			mInviteDisposable?.dispose()
			mInviteDisposable = collaborationController
					.rx()
					.inviteUrl
					.subscribe(
							{
								sendMessage(it.url)
								collaborationController.startCollaboration(null)
							},
							{ Log.e(TAG, "startHostWithParticipantInvite: ", it) })
		} else {
			collaborationController.tryToJoinCollabConference(null)
		}
	}

	fun isConferenceLive(): Boolean {
		return collaborationController.isConferenceLive
	}

	fun isConferenceHosted(): Boolean {
		return ParticipantManager.isCurrentUserModerator()
	}

	/**
	 * Sends the current invite URL into this conversation, replacing any pending invite
	 * subscription.
	 */
	fun inviteParticipantToJoinConf() {
		mInviteDisposable?.dispose()
		mInviteDisposable = collaborationController
				.rx()
				.inviteUrl
				.subscribe(
						{ sendMessage(it.url) },
						{ CrashInDebug.with(TAG, it) })
	}

	/**
	 * A null selection does nothing. Otherwise it works like `sendImages`, but the failure toast
	 * carries the resolved string.
	 */
	fun sendFiles(selectedFiles: Array<String>?) {
		if (selectedFiles == null) {
			return
		}
		chatApi.sendFiles(getFileInfosForFileTransfer(selectedFiles), conversationData.id)
				.subscribeOn(Schedulers.io())
				.subscribe(Consumer<Boolean> {
					if (!it) {
						firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
					}
				},
						Consumer<Throwable> {
					CrashInDebug.with(TAG, it)
				})
				.addTo(disposables)
	}

	/**
	 * Each completed load republishes the active conversation, so the list selection follows the
	 * newest data.
	 */
	override fun onListLoaded(cursorCount: Int) {
		publishActiveConversation()
	}

	override fun onListLoading() {
	}

	val isChatRoom: Boolean
		get() = conversationData.isChatRoom

	val isPrivateChatRoom: Boolean
		get() = conversationData.isPrivateChatRoom()

	/**
	 * Builds the selected text off the calling thread, then hands it to the view for the
	 * clipboard.
	 */
	fun prepareSelectedMessagesForCopying() {
		offloadLightWork(Runnable {
			val selectedSpannableString = dataProvider.getSelectedMessagesAsString()
			firePresenterEvent(Events.SEND_TO_CLIPBOARD, selectedSpannableString)
		})
	}

	/**
	 * With storage write permission granted the transfer is accepted; when it is denied the
	 * transfer is rejected.
	 */
	fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
		mLazy.permissionHelper.executeDependingOnPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				{ fileTransferActionsHandler.accept(messageListItemData) },
				{ fileTransferActionsHandler.reject(messageListItemData) },
				132,
				getString(R.string.tFileWritePermissionRequestExplanation))
	}

	/**
	 * The Wi-Fi message is used only when registration is Wi-Fi only and there is no Wi-Fi; every
	 * other case gets the generic message.
	 */
	fun getSMSIMPresenceErrorMsg(): Int {
		if (isWifiOnlyRegistration && noWiFiConnectivity()) {
			return R.string.tNotConnectedToWiFi
		} else {
			return R.string.tSMSandIMDisabled
		}
	}

	fun isRoomFeatureEnabled(): Boolean {
		return chatApi.chatRoomsEnabled()
	}

	/**
	 * False when there is no chat room.
	 */
	fun isActiveRoom(): Boolean = conversationData.chatRoom?.let {
		chatApi.chatRoomApi.isChatRoomActive(it.chatKey)
	} ?: false


	fun getBuddyByDisplayName(displayName: String): XmppBuddy? {
		return xmppBuddies.getXmppBuddyByDisplayName(displayName)
	}

	fun isRemotelyLeft(): Boolean {
		return conversationData.chatRoom?.isOffline == true
	}

	/**
	 * If the room is not yet active, it joins through the account's XMPP SDK account. It uses
	 * cached server room info, or a minimal local record stamped with the current time. It then
	 * waits for a room-not-found error or for the room to be added. An already active room opens
	 * straight away if the repository has it.
	 */
	fun joinRoom(roomInviteJid: String) {
		val jid = Jid.fromString(roomInviteJid)

		val info = imData
				.chatRepo
				.serverRoomsRepo
				.get(jid) ?: LocalRoomInfo("", "", jid, "",
				false, System.currentTimeMillis())


		if (!chatApi.chatRoomApi.isChatRoomActive(jid)) {
			val account = conversationData.account

			// An inactive or missing account shows an error toast. An active account without an
			// SDK account returns with no message.
			if (account?.isActive == true) {
				val sdkAccount = account.sdkXmppAccount
				if (sdkAccount != null) {
					chatApi.chatRoomApi.joinRooms(listOf(info), sdkAccount)
				} else {
					return
				}
			} else {
				firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tErrorJoiningChatRoom))
				return
			}

			// These subscriptions stay in `disposables` until `onDestroy`. Each call adds another
			// pair, filtered to its own JID.
			chatApi
					.chatRoomApi
					.onErrorEventObservable
					.filter { it.chatKey == jid }
					.subscribe(Consumer {
						when (it.type) {
							ChatRoomErrorType.RoomNotFound -> {
								firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tRoomNotAvailable))
							}
							else -> Unit
						}
					}, Consumer { CrashInDebug.with(TAG, it) })
					.addTo(disposables)

			imData
					.chatRepo
					.getOnRoomAddedObservable()
					.flatMapIterable { it }
					.filter { it.chatKey == jid }
					.subscribe(Consumer { goToChatRoom(it) },
							Consumer { CrashInDebug.with(TAG, it) })
					.addTo(disposables)
		} else {
			imData
					.chatRepo
					.getChatRoomByJid(jid)
					?.let( this::goToChatRoom )

		}
	}

	private fun goToChatRoom(it: ChatRoom) {
		val bundle = Bundle(1)
		bundle.putLong("CHAT_ROOM", it.id)
		firePresenterEvent(Events.GO_TO_CHAT_ROOM, bundle)
	}

	/**
	 * Uses the first buddy whose IM address matches, ignoring case. XMPP and SIP buddies start a
	 * new conversation by re-initialising this presenter with a fresh bundle; no match shows a
	 * toast naming the address.
	 */
	fun userWantsToChatWith(address: String) {
		val buddies = buddies
				.allBuddies
				.firstOrNull { it.imAddress.equals(address, true) }

		if (buddies == null) {
			firePresenterEvent(Events.SHOW_TOAST, String.format(getString(R.string.tAddressNotInBuddyList), address))
		} else if (buddies is XmppBuddy) {
			val bundle = Bundle()
			bundle.putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddies)))
			bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
			initConversation(bundle)
		} else if (buddies is SipBuddy) {
			val bundle = Bundle()
			bundle.putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddies)))
			bundle.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
			initConversation(bundle)

		} else {
			CrashInDebug.with(TAG, "Unknown buddy type $buddies")
		}
	}

	/**
	 * The raw address is used as the address, account argument and display name. On failure the
	 * controller's last error description is shown.
	 */
	fun userWantsToAudioCall(address: String) {
		if (!phoneCtrl.call(address, address, address, CallData.ECallType.Generic)) {
			val error = phoneCtrl.lastError
			firePresenterEvent(Events.SHOW_TOAST, error.description)
		}
	}

	fun userWantsToVideoCall(address: String) {
		if (!phoneCtrl.callVideo(address, address, address)) {
			val error = phoneCtrl.lastError
			firePresenterEvent(Events.SHOW_TOAST, error.description)
		}
	}


	/**
	 * SMS conversations need exactly one participant as well as a resolvable contact. Other types
	 * need only the participant bundle.
	 */
	fun canViewContact(): Boolean {
		return when (conversationData.type) {
			ChatType.SMS -> {
				participantList.size == 1 && getParticipantBundle() != null
			}
			else -> getParticipantBundle() != null
		}
	}

	/**
	 * Rooms that went offline remotely cannot open the members screen. Otherwise it is plain chat
	 * rooms and PCR group chats only.
	 */
	fun getCanOpenChatRoomMembersScreen(): Boolean {
		if (isRemotelyLeft()) return false
		return (conversationData.chatRoom?.type == ChatType.CHAT_ROOM.typeId
				|| conversationData.chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId)
	}


	/**
	 * Shown for SMS with more than one participant or for a PCR group chat room.
	 */
	fun isParticipantsContainerVisible(): Boolean {
		return when(conversationData.type) {
			ChatType.SMS -> ParticipantsSet(conversationData.imConversationData!!.participants).size > 1
			else -> false
		} || conversationData.chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId
	}

	/**
	 * Follows composing events for the current id only, drops repeats, and debounces by 100 ms.
	 * Values therefore arrive on the computation scheduler.
	 */
	val isTypingVisible: Observable<Boolean> = isComposingSource
			.getObservable()
			.filter { it.conversationId == conversationData.id }
			.map { it.isComposing }
			.distinctUntilChanged()
			.debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())

	/**
	 * Only delivery failures for this conversation's id become a toast, which includes the error
	 * code and message.
	 */
	private val mChatApiObserver = object : IChatApiObserver {
		override fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationIndex: Long) {
			if (conversationData.id == conversationIndex) {
				firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeliveryFailed) + ": " + errorCode + " - " + errorMessage)
			}
		}
	}

	companion object {
		/**
		 * `KEY_CHAT_ACTION` is the bundle key `publishActiveConversation` uses for the select or
		 * deselect action.
		 */
		val KEY_CHAT_ACTION = "ACTION"
		val ACTION_FORWARD = "FORWARD"
		val KEY_CHAT_MESSAGE = "MESSAGE"
		const val KEY_TEXT_FOR_TEXT_EDIT = "KEY_TEXT_FOR_TEXT_EDIT"
	}

}
