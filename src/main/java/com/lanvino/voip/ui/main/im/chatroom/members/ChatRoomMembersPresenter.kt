/*
 * Presenter behind a chat room's member list. initForRoom loads the room by id and seeds a
 * participants stream with its owners and members: directly from storage for public rooms, or
 * through a server member-list request for private ones. getData combines those participants with
 * a debounced search string, buddy presence changes and the shared name formatter, query filter
 * and comparator streams, and turns them into sorted, filtered display items. initForRoom must run
 * first: the repo subscription set up in init filters on chatRoomId, and several methods
 * dereference chatRoom with !!. Message, call, remove, invite and resend actions report their
 * outcomes to the view through firePresenterEvent, and every subscription made here is held in
 * compositeDisposable until onDestroy.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.graphics.Bitmap
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyPresenter

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.Arrays
import java.util.concurrent.TimeUnit

import net.hockeyapp.android.utils.Util

class ChatRoomMembersPresenter : AbstractPresenter() {
    companion object {
        private const val TAG = "ChatRoomMembersPresenter"
    }

    /* Properties
    */
    val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val phoneCtrl get() = BriaGraph.phoneCtrl
    private val singleTouchToCallHelper get() = BriaGraph.singleTouchToCallHelper
    private val xmppBuddies get() = BriaGraph.xmppBuddies
    internal val chatRoomApi get() = BriaGraph.getChatRoomApi()
    private val chatRoomRepo get() = BriaGraph.getCHAT_REPO()
    private val toaster get() = BriaGraph.toaster
    private val xmppBuddyNameFormatter: Observable<XmppBuddyNameFormatter> get() = BriaGraph.getXmppBuddyNameFormatter()
    private val queryFilter: Observable<QueryFilter> get() = BriaGraph.getQueryFilter()
    private val xmppBuddyComparator: Observable<XmppBuddyComparator> get() = BriaGraph.getXmppBuddyComparator()

    var chatRoomId : Long = 0
    var chatRoom : ChatRoom? = null
    /**
     * Starts as false so getAddMemberVisibleObservable emits before the room is loaded. It is
     * serialized because initForRoom pushes the real value from inside offloadLightWork rather
     * than from the caller's thread.
     */
    private val chatRoomIsPublicSubject : Subject<Boolean> = BehaviorSubject.createDefault(false).toSerialized()
    val chatRoomIsPublicObservable : Observable<Boolean> get() = chatRoomIsPublicSubject

    /**
     * Starts as an empty set so that combineLatest in getData has a first value before the room or
     * its member list arrives.
     */
    private val participantsSubject : BehaviorSubject<Set<Participant>> = BehaviorSubject.createDefault(setOf())
    private val searchStringSubject = BehaviorSubject.createDefault("")

    /**
     * Replaced with a fresh State on each initForRoom, so flags from a previously shown room do
     * not carry over.
     */
    var adapterState = ChatRoomMembersAdapter.State()
    val compositeDisposable = CompositeDisposable()

    /* Public methods
    */
    init {
        // The repo emits batches of rooms. The batch is flattened and kept only for the current
        // chatRoomId, and the merged owners and members of that room replace the participant set,
        // which refreshes getData.
        chatRoomRepo.onRoomUpdatedObservable
                .flatMapIterable { it }
                .filter { it.id == chatRoomId }
                .subscribe({
                    participantsSubject.onNext(it.owners.plus(it.members))
                }, {
                    CrashInDebug.with(TAG, it)
                })
                .addTo(compositeDisposable)

        // Errors are matched by the loaded room's chatKey, so before initForRoom has set chatRoom
        // only events whose chatKey equals null pass. DATA_LOADED with true reports an empty
        // result, the same flag getData sends for an empty list.
        chatRoomApi.onErrorEventObservable
            .filter { it.chatKey == chatRoom?.chatKey }
            .subscribe({ errorEvent ->
                firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tSomethingWrongTryAgain))
                firePresenterEvent(Events.DATA_LOADED, true)

            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(compositeDisposable)
    }

    /**
     * Resetting the search to empty and firing DATA_LOADING happen on the caller's thread. The
     * room lookup and the member request then run inside offloadLightWork, and a missing room
     * sends GO_UP.
     */
    fun initForRoom(chatRoomId: Long) {
        this.chatRoomId = chatRoomId
        adapterState = ChatRoomMembersAdapter.State()
        filterBy("")
        firePresenterEvent(Events.DATA_LOADING)
        offloadLightWork {
            chatRoom = chatRoomRepo.getChatRoom(chatRoomId)
            if (chatRoom == null) {
                CrashInDebug.with(TAG, "Chat room not found for id: $chatRoomId")
                firePresenterEvent(Events.GO_UP)
                return@offloadLightWork
            }
            chatRoom?.let { chatRoom ->
                chatRoomIsPublicSubject.onNext(chatRoom.publicRoom)
                adapterState.isPublicRoom = chatRoom.publicRoom
                adapterState.isGroupChat = chatRoom.type == ChatType.PCR_GROUPCHAT.typeId
                adapterState.isOwner = chatRoom.isUserOwner
                // Public rooms already hold their participants in storage. Private rooms need a
                // server request, whose answer comes back through onRoomUpdatedObservable in init.
                if (chatRoom.publicRoom) {
                    participantsSubject.onNext(chatRoom.owners.plus(chatRoom.members))
                } else {
                    // A false return means the request was not sent, so no room update will
                    // follow. Loading is ended here with an empty result and an error snack.
                    if (!chatRoomApi.requestMembersList(chatRoom)) {

                        firePresenterEvent(Events.DATA_LOADED, true)
                        firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tSomethingWrongTryAgain))
                    }
                }
            }
        }
    }

    /**
     * Messaging requires the buddy's own account to be registered and to be either an XMPP account
     * or one with IsIMPresence set. The bundle carries a single-element list of buddy keys plus
     * the XMPP conversation type.
     */
    fun sendMessageTo(buddy: XmppBuddy) {
        val account = accounts.getAccount(buddy.key.accountIdentifier)
        if (account != null && account.getState() == ERegistrationState.Registered
                && (account.getType() === EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))) {
            with(Bundle()) {
                val list = ArrayList<String>()
                list.add(BuddyKeyUtils.getNewBuddyKey(buddy))
                putStringArrayList("BUDDY_IDS", list)
                putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
                firePresenterEvent(Events.GO_TO_IM_CONVERSATION, this)
            }
        } else {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
        }
    }

    /**
     * Does nothing until chatRoom is loaded. After the removal a fresh member list is requested,
     * and its result reaches the view through the repo subscription in init.
     */
    fun removeFromChatRoom(xmppChatParticipantKey: XmppChatParticipantKey) {
        chatRoom?.let { chatRoom ->
            chatRoomApi.removeMember(chatRoom, xmppChatParticipantKey.jid)
            offloadLightWork {
                // refresh the member list after the removal
                chatRoomApi.requestMembersList(chatRoom)
            }
        }
    }

    /**
     * The count of phone numbers decides the path. With one number it calls directly, with several
     * it asks the view to show a chooser, and with none it only logs.
     */
    fun call(buddy: XmppBuddy) {
        if (accounts.primaryAccount == null) {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))
            return
        }
        val numbers = ChooseNumberOfXmppBuddyPresenter.getNumbers(buddy)
        if (numbers.isEmpty()) {
            Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
        } else if (numbers.size == 1) {
            // single number
            callXmppNumber(buddy, numbers[0])
        } else if (numbers.size > 1) {
            // multiple number xmpp buddy
            firePresenterEvent(Events.SHOW_NUMBER_CHOOSER_FOR_CALL, buddy)
        }
    }


    /**
     * Entry point once a number has been picked. The key is resolved against all known XMPP
     * buddies; a null key or an unknown buddy ends the call attempt.
     */
    fun callXmppNumber(xmppChatParticipantKey: XmppChatParticipantKey?, number: String?) {
        if (xmppChatParticipantKey == null) {
            return
        }
        val buddy = xmppBuddies.allBuddies.find { it.key == xmppChatParticipantKey }
        if (buddy == null) {
            CrashInDebug.with(TAG, "buddy not found for xmppChatParticipantKey: $xmppChatParticipantKey")
            return
        }
        callXmppNumber(buddy, number)
    }

    private fun callXmppNumber(buddy: Buddy, number: String?) {
        val primaryAccount = accounts.primaryAccount
        if (primaryAccount == null) {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))
            return
        }
        // A null or blank number is dropped without any message to the user.
        if (number.isNullOrBlank()) {
            return
        }
        // When single-touch calling applies to the primary account, the number is dialled at once;
        // otherwise the view gets the name and number to offer a phone actions dialog.
        if (singleTouchToCallHelper.shouldCallOnSingleTouch(primaryAccount)) {
            phoneCtrl.call(number, primaryAccount, buddy.displayName)
        } else {
            val phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, number)
            firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG,
                PhoneActionsDialogParams(buddy.displayName, phoneNumber)
            )
        }
    }

    /**
     * Null is stored as an empty query, so the search stream never carries null.
     */
    fun filterBy(searchString: String?) {
        searchStringSubject.onNext(searchString ?: "")
    }

    private fun getQueryTokens() : Observable<QueryFilter.QueryTokens> {
        // The 200 ms debounce means a quick burst of keystrokes yields one token set, built from
        // the last string typed.
        return searchStringSubject.debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation()).map{QueryFilter.getQueryTokens(it)}
    }

    /**
     * The network check happens before the API call. The success snack only confirms that the
     * re-invite was handed to chatRoomApi, not that the server accepted it.
     */
    fun resendInvitation(buddy: XmppBuddy) {
        if (Util.isConnectedToNetwork(context)) {
            chatRoomApi.reInviteToPrivateRoom(chatRoomId, buddy)
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tChatRoomInvitationSent))

        } else {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoInternetConnection))
        }
    }

    /**
     * Clearing the disposables ends the init subscriptions so they stop firing events after
     * destruction.
     */
    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * On a background thread it waits 2 s, requests the member list, and waits 2 s more before
     * reading the room back from the repo. If any invited key is missing from the room's members
     * plus owners, a long toast names the room. The check sees only what the repo holds at that
     * point.
     */
    private fun trackSuccessOfInvite(chatRoom: ChatRoom, newBuddyKeys: List<String>) {
        offloadLightWork {
            // wait before requesting the room details
            Thread.sleep(2000)
            //request room details
            chatRoomApi.requestMembersList(chatRoom)
            Thread.sleep(2000)
            val changedChatRoom = chatRoomRepo.getChatRoom(chatRoom.id)
            if (changedChatRoom == null) {
                CrashInDebug.with(TAG, "Chat room not found.")
                return@offloadLightWork
            }
            val participants: Set<String> = changedChatRoom.members.setOfBuddyKeys.plus(changedChatRoom.owners.setOfBuddyKeys)
            if (!participants.containsAll(newBuddyKeys)) {
                toaster.toastLongWhenInForeground(String.format(getString(R.string.tChatRoomFailedToAddMembersToRoom), chatRoom.name))
            }
        }
    }

    /**
     * Returns false while no room is loaded.
     */
    fun amIOwner() : Boolean = chatRoom?.isUserOwner ?: false

    /* public types
    */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_NUMBER_CHOOSER_FOR_CALL,
        GO_TO_IM_CONVERSATION,
        SHOW_MESSAGE_LONG,
        DATA_LOADED,
        DATA_LOADING,
        GO_UP,
        SHOW_SNACK,
        SHOW_PHONE_ITEM_ACTIONS_DIALOG;
    }

    /**
     * Requires a loaded room, because chatRoom!! throws otherwise. The invited set is replaced by
     * exactly the keys in buddyList before the invite is sent, and the same list is then checked
     * by trackSuccessOfInvite.
     */
    fun inviteMembers(buddyList: ArrayList<String>) {

        val chatRoom = chatRoom!!
        chatRoom.invited.clear()
        chatRoom.invited = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddyList.toSet()))
        chatRoomApi.inviteMembers(chatRoom)
        trackSuccessOfInvite(chatRoom, buddyList)
    }

    /**
     * Owners are counted as active members too. Requires a loaded room.
     */
    fun getActiveMembers(): Set<String> {
        val chatRoom = chatRoom!!
        return (chatRoom.members + chatRoom.owners)
                .asSequence()
                .map { it.key }.toSet()
    }

    /**
     * Keys of the room's invited set. Requires a loaded room.
     */
    fun getTentativeMembers(): Set<String> {
        val chatRoom = chatRoom!!
        return chatRoom.invited
                .asSequence()
                .map { it.key }
                .toSet()
    }

    /**
     * combineLatest emits only after every source has emitted once, so the presence stream starts
     * with 1. Bursts of changes are collapsed by the 300 ms debounce before the list is rebuilt.
     */
    fun getData() : Observable<List<Item>> {
        return combineLatest(participantsSubject,
                getQueryTokens(),
                xmppBuddies.buddyPresenceChangedFlowable.toObservable().startWith(1),
                xmppBuddyNameFormatter,
                queryFilter,
                xmppBuddyComparator
        ).debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (participants, queryTokens, _, nameFormatter, queryFilter, comparator) ->

                    val result = participants
                            .mapNotNull { BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(it.key) ?: run {
                                CrashInDebug.with(TAG, "Could not convert '${it.key}' to chatParticipantKey")
                                null
                            } }
                            .filter { it.jid.rawValue != chatRoom?.accountId }
                            .map { Pair(it, xmppBuddies.getBuddy(it)) }
                            .filter {
                                val buddy = it.second
                                // A participant with no known buddy is matched by its raw jid. For
                                // example, with no buddy for a jid, a query token that appears in
                                // that jid still keeps the row.
                                val nameForFilter = buddy?.let (nameFormatter::formatNameForDisplay) ?: it.first.jid.rawValue
                                queryFilter.isMatch(nameForFilter, queryTokens)
                            }.sortedWith(Comparator { o1, o2 ->
                                val buddy1 = o1.second
                                val buddy2 = o2.second
                                val nick1 = buddy1?.let { nameFormatter.formatNameForSorting(it).toString() } ?: o1.first.jid.rawValue
                                val nick2 = buddy2?.let { nameFormatter.formatNameForSorting(it).toString() } ?: o2.first.jid.rawValue
                                compareValues(nick1, nick2)
                            }).distinct()
                            .map {
                                val buddy = it.second
                                val nameForDisplay = buddy?.let (nameFormatter::formatNameForDisplayAndSignifySortOrder) ?: it.first.jid.rawValue
                                // When colorizeMatches returns null, the row's name becomes an
                                // empty string.
                                val nameForDisplayWithMatchedQueries = queryFilter.colorizeMatches(nameForDisplay, queryTokens) ?: ""

                                Item(it.first, buddy, nameForDisplayWithMatchedQueries, buddy?.vCard?.rawAvatar, buddy?.avatarIcon)
                            }
                    // Fires on every rebuilt list, with true when nothing is left after filtering.
                    firePresenterEvent(Events.DATA_LOADED, result.isEmpty())
                    result
                }
    }

    /**
     * Public rooms never show the add action. Otherwise it is shown to owners and in PCR group
     * chats. The value is recomputed only when the public flag emits, reading chatRoom at that
     * moment.
     */
    fun getAddMemberVisibleObservable() : Observable<Boolean> {
        return chatRoomIsPublicSubject.map { isPublic ->
            if (isPublic) false
            else if (amIOwner()) true
            else if (chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId) true
            else false
        }

    }

    class Item(
            val xmppChatParticipantKey: XmppChatParticipantKey,
            val xmppBuddy: XmppBuddy?,
            var nameForDisplay: CharSequence,
            val rawAvatar: ByteArray?,
            val avatarIcon: Bitmap?
    ) {
        /**
         * Equality compares only the display name and the avatar bytes, not the participant key or
         * buddy. Two different participants with the same colored name and avatar therefore count
         * as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (javaClass != other?.javaClass) return false
            other as Item
            val nameFlag = nameForDisplay == other.nameForDisplay
            val imageFlag = Arrays.equals(rawAvatar, other.rawAvatar)
            return nameFlag && imageFlag
        }

        /**
         * Hashing only the name stays consistent with equals, because equal items always have
         * equal names.
         */
        override fun hashCode(): Int {
            return nameForDisplay.hashCode()
        }
    }

    data class PhoneActionsDialogParams(val contactName: String?, val phoneNumber: PhoneNumber)
}
