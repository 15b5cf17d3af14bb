/*
 * Holds one conversation, either a chat room or an IM/SMS conversation, loaded from a Bundle, and
 * derives titles, ids, participants and accounts from whichever is present. parseFromBundle resets
 * state through clean, fills chatRoom and imConversationData from ChatInitializer and, when a room
 * exists, subscribes to repository room updates so chatRoom is replaced and dataChangedObservable
 * emits this object. type, account, accountId and conversationTitle check chatRoom first, while id
 * and participantsSet prefer imConversationData. participantKey and buddyIfAvailabe cache their
 * results until clean runs.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.im.ParticipantsSet

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/** holds the data needed for showing conversation info
 *  contains:
 *   ImData
 *   ChatRoom || ImConversationData
 *   ParticipantSet
 *   Buddy and Key for contacts
 *   Account
 * */
class ExtendedConversationData(  val context: Context
                                                  ,val imData: ImData
                                                  ,chatApi: ChatApi
                                                  ,accounts:IAccounts) {

    private val TAG = ExtendedConversationData::class.java.simpleName

    //used as title when there is no chat room
    internal var mConversationTitle = ""

    /**
     * Null when the conversation is not a room; swapped for newer copies by the update
     * subscription set up in parseFromBundle.
     */
    internal var chatRoom: ChatRoom? = null

    var imConversationData: ImConversationData? = null
        internal set

    var roomId: String? = null

    /**
     * Filled lazily by participantKey and returned as is afterwards, without re-checking the type;
     * only clean resets it.
     */
    var cachedParticipantKey : String? = null

    var cachedBuddy: Buddy? = null

    /**
     * Serialized so onNext calls from different threads reach subscribers one at a time; as a
     * PublishSubject it emits only updates made after a subscriber joins.
     */
    private var conversationUpdatedSubject: Subject<ExtendedConversationData> = PublishSubject.create<ExtendedConversationData>().toSerialized()
    var dataChangedObservable: Observable<ExtendedConversationData> = conversationUpdatedSubject

    /**
     * Holds the room-update subscription; clean clears it, which disposes the subscriptions but
     * keeps the composite usable for the next parse.
     */
    var disposables = CompositeDisposable()

    private val chatInitializer = ChatInitializer(imData, chatApi, accounts)

    fun parseFromBundle(bundle: Bundle): Observable<Boolean> {
        // An invalid bundle leaves the current state untouched and still reports true.
        if (!chatInitializer.isValid(bundle)) {
            return Observable.just(true)
        }

        // Clearing first disposes the previous room subscription, so updates for an older room
        // cannot overwrite the new one.
        clean()

        return chatInitializer.parse(bundle)
            .map {
                imConversationData = it.imConversationData
                chatRoom = it.chatRoom

                //keep the chat room data updated
                chatRoom?.let { room ->
                    disposables.add(imData.chatRepo.onRoomUpdatedObservable.flatMapIterable { it }
                        .subscribe(Consumer { updatedRoom ->
                            if (updatedRoom.id == room.id) {
                                // Rooms arrive as lists, flattened above; only the room with this
                                // id replaces the stored copy.
                                chatRoom = updatedRoom
                                conversationUpdatedSubject.onNext(this@ExtendedConversationData)
                            }
                        },
                            Consumer<Throwable> { e -> CrashInDebug.with(TAG, e) }))
                }
                // The stream emits the initializer's parsed flag, after both fields are set.
                it.parsed
            }
    }

    val chatRoomKey: String get() {
        return chatRoom?.chatKey?.userAtDomain ?: ""
    }

    val remoteAddress: String get() {
        if (chatRoom != null) {
            // A room has no single remote address, so rooms give an empty string even when IM data
            // is also set.
            return ""
        }
        return imConversationData?.let {
            BuddyKeyUtils.getImAdressFromNewBuddyKey(it.getRemoteKey()) ?: ""
        } ?: ""
    }

    val isGroupChat: Boolean get() {
        // Only PCR_GROUPCHAT counts; a room of type CHAT_ROOM gives false here.
        return chatRoom != null && chatRoom!!.type == ChatType.PCR_GROUPCHAT.typeId
    }

    val id: Long get() {
        // The IM conversation id takes precedence. type checks the chat room first, so with
        // both set, the id and the type come from different sources.
        if (imConversationData != null && imConversationData!!.id != null) {
            return imConversationData!!.id!!
        }

        if (chatRoom != null) {
            return chatRoom!!.id
        }

        // -1 marks that no conversation is loaded; getChatId turns it into an invalid id.
        return -1L
    }

    val isImType: Boolean get() {
        return type.isIm()
    }

    val isSmsType: Boolean get() {
        return type.isSMS()
    }

    val isCreated: Boolean get() {
        return imConversationData != null || chatRoom != null
    }

    val type: ChatType get() {
        return when {
            chatRoom != null -> ChatType.typeFromInt(chatRoom!!.type.toInt())
            imConversationData != null -> ChatType.typeFromInt(imConversationData!!.type)
            else -> ChatType.INVALID
        }
    }

    fun getChatId(): ChatId {
        val type = type

        // Both checks are needed: IM data with a null id and no room gives type from IM data but
        // id -1, which yields invalidChatID.
        return if (type != ChatType.INVALID && id != -1L) {
            ChatId(id, type)
        } else {
            ChatId.invalidChatID
        }
    }

    /**
     * @return remaining participants if IM, or all room participants
     */
    val participantsSet: ParticipantsSet get() {
        return when {
            imConversationData != null -> ParticipantsSet(imConversationData!!.participants)
            // members, owners and invited are joined into one set, from which removeSelf is then
            // applied.
            chatRoom != null -> chatRoom!!.copy().run {
                ParticipantsSet(members + owners + invited).removeSelf()
            }
            else -> ParticipantsSet()
        }
    }

    /**
     * @return key same as buddy display key
     */
    val participantKey: String? get() {
        cachedParticipantKey?.let {
            return it
        }

        val type = type
        // A key is derived only for these four types and only from IM data; for any other type it
        // stays null and is recomputed on each call.
        if (type == ChatType.XMPP || type == ChatType.SIP || type == ChatType.SMS_API || type == ChatType.SMS) {
            imConversationData?.run {
                cachedParticipantKey = this.participants
            }
        }

        return cachedParticipantKey
    }

    val buddyIfAvailabe: Buddy? get() {
        cachedBuddy?.let { return it }

        val participantKey = participantKey

        if (participantKey != null) {
            // A null lookup result is not cached, so the lookup repeats on the next call.
            cachedBuddy = BriaGraph.buddies.getBuddyByNewKey(participantKey)
        }

        return cachedBuddy
    }

    val account: Account? get() {
        if (isCreated) {
            return when {
                // Room accounts are always looked up as Xmpp; IM accounts use the type mapped from
                // the conversation type.
                chatRoom != null ->
                    BriaGraph.accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(chatRoom!!.accountId, EAccountType.Xmpp))
                imConversationData != null ->
                    BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, ImpsUtils.getAccountTypeFromConversationType(imConversationData!!.type)))
                else -> null
            }
        }

        return null
    }

    val accountId: String get() {
        if (isCreated) {
            // With both set, the room's account id wins; with neither, the result is an empty
            // string.
            return chatRoom?.accountId ?: imConversationData?.accountId ?: ""
        }

        return ""
    }

    fun isSipType(): Boolean {
        return type == ChatType.SIP
    }

    val conversationTitle: String get() {
        return when {
            chatRoom != null -> chatRoom!!.name
            // A blank manual title counts as unset; rooms always use their own name instead.
            !mConversationTitle.isBlank() -> mConversationTitle
            else -> {
                imConversationData?.run {
                    ParticipantsSet(this.participants).getParticipantsString()
                } ?: ""
            }
        }
    }

    fun getChatRoom(): ChatRoom? {
        return chatRoom
    }

    val isChatRoom: Boolean get() {
        return type == ChatType.CHAT_ROOM
    }

    fun isCollab():Boolean{
        return type == ChatType.GROUPCHAT_COLLAB
    }

    fun setConversationText(conversationTitle: String) {
        this.mConversationTitle = conversationTitle
    }
    fun isPrivateChatRoom(): Boolean {
        // Needs a chat-room type, a creation time above zero and publicRoom false; a missing room
        // gives 0 and so false.
        return isChatRoom && (chatRoom?.creationTime ?: 0L) > 0 && chatRoom?.publicRoom == false
    }

    val isLeft: Boolean get() {
        // Only chat-room types can be left; other types give false whatever their room state.
        return isChatRoom && chatRoom?.state == ChatRoomState.LEFT
    }

    fun clean() {
        mConversationTitle = ""
        chatRoom = null
        imConversationData = null
        cachedParticipantKey = null
        cachedBuddy = null
        // roomId is not reset here.
        disposables.clear()
    }

    override fun toString(): String {
        return "chat room: $chatRoom imConversationData: $imConversationData"
    }
}
