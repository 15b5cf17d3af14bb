/*
 * Manages XMPP multi-user chat rooms for each connected account. It keeps a cache of live SDK chat
 * objects, per-account maps for service availability and joined-room sync helpers, and mirrors
 * room, participant and message changes into the chat repository. Most public calls hand their
 * work to imExecutorService. A few run on the caller's thread: requestMembersList,
 * updateNotificationInPrivateData, deleteRoomSync, updateJoinedRooms and
 * addParticipantsToGroupChat. A room usually goes through cache add, a state change published on
 * onChatRoomStateObservable, then a room-info request or a join. When an account's joined-room
 * list arrives, applyServerData joins the listed rooms, takes unlisted ones offline or deletes
 * them, and marks messages read. Participant changes are buffered in mapOfParticipantsPerRoom and
 * flushed by a debounced subscriber created in init.
 */
package com.lanvino.common.controller.im.chatroom

import android.annotation.SuppressLint
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.GroupChat
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.controller.im.chatroom.joinedroom.PrivateStorageJoinedRoomsParser
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmppgroup.CollabChatInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.xmpp.BareJid
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.Xmppmultiuserchat
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * getString resolves string resources for error results. imExecutorService is the executor that
 * room work, both init subscriptions and the Single built by initCollabChat are moved onto.
 */
class ChatRoomApiImpl(val chatApi: ChatApi,
					  val chatRepo: ChatRepoImpl,
					  private val accountController: IAccounts,
					  internal val groupChat: GroupChat,
					  private val getString: (Int) -> String,
					  val imExecutorService: ScheduledExecutorService) {

	companion object {
		private const val TAG = "ChatRoomApi"

		/**
		 * Returns null for a blank string or for any parse failure, which is logged. The pattern
		 * is picked by the last character: a trailing 'Z' selects the dashed form with a literal
		 * Z, and anything else selects the compact form without dashes. Both are read as GMT. A
		 * new formatter is built on each call, so no SimpleDateFormat instance is shared between
		 * threads.
		 */
		fun parseStringToDate(stringDate: String): Date? =
				if (stringDate.isBlank())
					null
				else {
					val format = if (stringDate.last() == 'Z') {
						SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
					} else {
						SimpleDateFormat("yyyyMMdd'T'HH:mm:ss")
					}

					format.apply {
						timeZone = TimeZone.getTimeZone("GMT")
					}.let {
						try {
							it.parse(stringDate)
						} catch (e: Exception) {
							Log.e(TAG, "String to Date parser:", e)
							null
						}
					}
				}
	}
	/**
	 * Holds the SDK chat objects keyed by room jid, each with its cache state and, for rooms not
	 * yet stored, a notSavedchatRoom.
	 */
	internal val cache = ChatRoomCache()
	private val disposables = CompositeDisposable()
	/**
	 * Keyed by the id that XmppMultiUserChat.sendMessage returns. sendMessage only adds an entry
	 * when that id is not -1.
	 */
	internal val sentMessages: MutableMap<Int, Message> = mutableMapOf()
	internal val alreadySavedMessages: MutableList<String> = mutableListOf()
	/**
	 * Read by the room-added subscriber and updateRoomList. resetAccountState removes entries.
	 */
	internal val activeAccounts: MutableSet<XmppAccount> = mutableSetOf()
	/**
	 * Holds one sync helper per account. deleteRoomSync and updateNotificationInPrivateData look
	 * helpers up here, and resetAccountState destroys and drops them.
	 */
	internal val joinedRoomSyncApis = mutableMapOf<XmppAccount, JoinedRoomSyncApiImpl>()
	internal val syncDisposables = mutableMapOf<XmppAccount, Disposable>()
	/**
	 * Keyed by userAtDomain. Only the presence of a key is tested here: by isServiceAvailable,
	 * isGroupChatCapable and initCollabSync. Values are never read in this class.
	 */
	internal val serviceForAccount = hashMapOf<String, String>()
	/**
	 * toSerialized lets onNext be called from several threads without breaking the subject's
	 * sequential contract.
	 */
	internal val errorEventObservable = PublishSubject.create<ChatRoomErrorEvent>().toSerialized()
	private val roomStateObservable = PublishSubject.create<ChatRoomStateEvent>().toSerialized()

	val onChatRoomStateObservable: Subject<ChatRoomStateEvent>
		get() = roomStateObservable
	internal val roomListChangedObserver = PublishSubject.create<List<String>>().toSerialized()
	internal val joinedRoomsToSync = mutableListOf<JoinedRoomData>()
	/**
	 * Maps room jid to an integer key and then to a participant set. The debounced subscriber in
	 * init reads key 3 as owners, and key 2 (or the union of 4, 5, 0 and 1) as members.
	 */
	internal val mapOfParticipantsPerRoom =
			mutableMapOf<Jid, MutableMap<Int, MutableSet<Participant>>>()
	/**
	 * The emitted integer is ignored; only the pulse matters, since the subscriber rescans every
	 * room.
	 */
	internal val participantChangedObservable = PublishSubject.create<Int>().toSerialized()
	/**
	 * startNewGroupChat waits on this subject for the room it asked createRoom to make.
	 */
	internal val roomSavedSubject = PublishSubject.create<ChatRoom>().toSerialized()
	internal val pendingRoomSyncing = mutableMapOf<XmppAccount, MutableList<JoinedRoomData>>()
	val roomSavedObservable: Observable<ChatRoom>
		get() = roomSavedSubject.hide()

	init {
		// Each batch of newly added rooms is handled on imExecutorService. roomIsNotNew is true
		// only when the room joined before the last-viewed time reported by its account's sync
		// helper. With no active account it is false. With no helper the join time is compared
		// against 0.
		disposables.add(chatRepo.getOnRoomAddedObservable().observeOn(
				Schedulers.from(imExecutorService)).subscribe({ rooms ->
			Log.d(TAG, "rooms created")
			rooms.forEach { room ->
				val curTime = System.currentTimeMillis()

				val account = activeAccounts.find {
					it.userAtDomain == room.accountId
				}
				val roomIsNotNew = if (account != null) {
					room.joinTime < (joinedRoomSyncApis[account]?.getLastViewedMessageTimeInMs(room.chatKey)
							?: 0L)
				} else {
					false
				}
				// Only group chats that are not collab, not owned by the user and not created by
				// the account get a synthetic message of type 20, built from the account id. It is
				// UNREAD_NOT_SWIPED only for a private room not already viewed past its join time;
				// otherwise it is READ.
				if (!room.isUserOwner && !room.isCollab && room.isGroupChat && room.roomCreator != room.accountId) {
					Log.d(TAG, "Local message added: ${room.name} public: ${room.publicRoom}")
					val xmppAddress = if (room.isGroupChat) {
						"ADDED|${room.accountId}"
					} else {
						if (room.publicRoom) {
							"LOCAL_JOINED|${room.accountId}"
						} else {
							"LOCAL_INVITED|${room.accountId}"
						}
					}

					val msg = Message(0, room.id, ChatType.typeFromInt(room.type.toInt()), 20,
							room.joinTime, curTime, xmppAddress, curTime.toString(), if (!room.publicRoom && !roomIsNotNew) MessageReadState.UNREAD_NOT_SWIPED else MessageReadState.READ)
					chatRepo.addMessage(msg)
				}
			}
		}, { error: Throwable ->
			Log.e(TAG, "onRoomAddedError", error)
		}))
		// Bursts of participant pulses within one second collapse into a single pass, timed on the
		// computation scheduler and run on imExecutorService. Each pass rewrites every public room
		// in the map.
		disposables.add(participantChangedObservable
				.debounce(1, TimeUnit.SECONDS, Schedulers.computation())
				.observeOn(Schedulers.from(imExecutorService))
				.subscribe({
					for ((roomJid, mapOfParticipants) in mapOfParticipantsPerRoom) {
						// The repository row is tried first, then the cached unsaved room. This
						// lets rooms still waiting to be stored pick up participants too.
						val chatRoom = chatRepo.getChatRoomByJid(roomJid)
								?: cache.getChatRoomCacheItem(roomJid)?.notSavedchatRoom

						// Private rooms are skipped here; joinSyncedRooms sets their owners from
						// the sync data instead.
						if (chatRoom != null && chatRoom.publicRoom) {
							// collect owners
							val ownersFromXmpp = mapOfParticipants[3]
									?: ParticipantsSet()
							val owners = ParticipantsSet(ownersFromXmpp)
							// Owners are merged with addAll, so existing owners are kept. Members,
							// below, are replaced as a whole set.
							chatRoom.owners.addAll(owners)

							// collect members
							val membersFromXmpp = mapOfParticipants[2]
									?: run {
										ParticipantsSet() +
												(mapOfParticipants[4] ?: ParticipantsSet()) +
												(mapOfParticipants[5] ?: ParticipantsSet()) +
												(mapOfParticipants[0] ?: ParticipantsSet()) +
												(mapOfParticipants[1] ?: ParticipantsSet())
									}

							val members = ParticipantsSet(membersFromXmpp)
							chatRoom.members = members

							chatRepo.updateChatRoom(chatRoom)
						}
					}
				}, { error: Throwable ->
					Log.e(TAG, "onParticipantsError", error)
				}))
	}

	val onErrorEventObservable: Subject<ChatRoomErrorEvent>
		get() = errorEventObservable

	/**
	 * Returns at once; AccountConnectedRunnable does the connect work later on imExecutorService.
	 */
	fun accountConnected(xmppAccount: XmppAccount) {
		imExecutorService.execute(AccountConnectedRunnable(this, xmppAccount))
	}

	fun accountDisconnected(xmppAccount: XmppAccount) {
		Log.d(TAG, "accountDisconnected ${xmppAccount.userAtDomain}")
		// Teardown is queued on imExecutorService rather than run on the caller's thread.
		imExecutorService.execute { resetAccountState(xmppAccount) }
	}

	/** The work of accountDisconnected; runs on imExecutorService. */
	internal fun resetAccountState(xmppAccount: XmppAccount) {
		activeAccounts.remove(xmppAccount)
		// Each step tolerates an account that was never registered: the ?. calls skip destroy and
		// dispose when there is no entry.
		joinedRoomSyncApis[xmppAccount]?.destroy()
		joinedRoomSyncApis.remove(xmppAccount)
		syncDisposables.remove(xmppAccount)?.dispose()
		serviceForAccount.remove(xmppAccount.userAtDomain)
	}

	/**
	 * Creates an SDK chat with an empty name and joins it using the account's username and a
	 * since: marker from the room's last stored message. It then requests configuration. The cache
	 * state is set directly, not through setChatRoomState, so no state event is published. Nothing
	 * happens if the account is not registered or createChat returns null.
	 */
	fun createRoom(chatRoom: ChatRoom) {
		imExecutorService.execute {
            getXmppAccount(chatRoom.accountId)?.let { xmppAccount ->
                XmppApiMultiUserChat.get(xmppAccount).createChat("")?.apply {
                    join(
                            false,
                            true,
                            xmppAccount.settings.username,
                            "",
                            getLastMessageDateString(chatRoom),
                            ArrayList()
                    )
                    Log.d(TAG, "requestingConfiguration")
                    requestConfigurations()
                }?.also { xmppMultiUserChat ->
                    cache.add(xmppMultiUserChat, chatRoom)
                    cache.setState(xmppMultiUserChat, ChatRoomCacheState.JOINED_WAITING_FOR_SYNC)
                }
            }
        }
	}

	//// COLLAB CHAT
	fun initCollabChat(chatKey: Jid, username: String, password: String, account: XmppAccount): Single<Optional<Long>> =
			Single.fromCallable {
				Optional.fromNullable(
						initCollabSync(chatKey, username, password, account))
			}.subscribeOn(
					Schedulers.from(imExecutorService))


	private fun initCollabSync(roomId: Jid, username: String, password: String, account: XmppAccount): Long? {
		var dbChatId: Long

		// Until serviceForAccount has the account, the request goes on the cache's collab waiting
		// list and no row or chat is created.
		if (serviceForAccount[account.userAtDomain] == null) {
			cache.addToCollabWaitingList(CollabChatInfo(roomId, username, password, account))
			return null
		}

		val cachedChat: XmppMultiUserChat? = cache.getXmppChat(roomId)

		val dbChat = chatRepo.getChatRoomByJid(roomId)

		// A missing row is created under a fixed name. For an existing row: if a chat is already
		// cached, its id is returned unchanged. Otherwise its old messages are deleted before the
		// chat is rejoined below.
		if (dbChat == null) {
			val chatRoom = ChatRoom(
					type = ChatType.GROUPCHAT_COLLAB.typeId,
					chatKey = roomId,
					name = "Vccs Room",
					accountId = account.userAtDomain)
			dbChatId = chatRepo.addChatRoom(chatRoom).blockingGet()
			Log.d(TAG, "initCollabChat: dbChat is created $roomId")
		} else {
			dbChatId = dbChat.id
			if (cachedChat != null) {
				return dbChatId // chat not changed
			} else {
				deleteAllMessagesInRoom(roomId)
			}
		}

		if (cachedChat == null) {
			Log.d(TAG, "initCollabChat: cachedChat is NULL, creating new one... $roomId")
			// The chat is added to the cache and marked JOINED_NOT_SYNCABLE before join is called.
			// It joins with "since:0", unlike createRoom, which uses the last stored message time.
			XmppApiMultiUserChat.get(account).createChat(roomId.userAtDomain)
					.also {
						cache.addAsCollabChat(it, roomId)
						Log.d(TAG, "initCollabChat: cachedChat joining... $roomId")
						setChatRoomState(roomId, ChatRoomCacheState.JOINED_NOT_SYNCABLE)
						it.requestConfigurations()
						val historyList = ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem>()
						BriaGraph.accounts.let { accounts ->
							val acct = accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(account))
							// Temporary accounts join under their DisplayName setting; all others
							// use the passed username.
							val displayName = if (acct is Account && acct.isTemporary) acct.getStr(EAccountSetting.DisplayName) else username
							it.join(false, true, displayName, "", "since:0", historyList)
							Log.d(TAG, "initCollabChat: joined $roomId")
						}
					}
		} else {
			Log.d(TAG, "initCollabChat: cachedChat EXISTS $roomId")
		}

		return dbChatId
	}

	/**
	 * Updates the cache and then publishes the event, so subscribers see every state change made
	 * through this method.
	 */
	internal fun setChatRoomState(roomId: Jid, state: ChatRoomCacheState) {
		val event = ChatRoomStateEvent(roomId, state)
		cache.setState(event)
		Log.d(TAG, "Room $roomId state changed: ${state.name}")
		roomStateObservable.onNext(event)
	}

	/**
	 * The account part of the buddy key has its port removed, so it matches the userAtDomain keys
	 * stored in serviceForAccount.
	 */
	fun isGroupChatCapable(buddyKey: String): Boolean {
		return serviceForAccount.containsKey(ImpsUtils.removePortFromDomain(
				BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey)))
	}

	fun isChatRoomActive(chatKey: Jid): Boolean = cache.joined(chatKey)

	fun isServiceAvailable(userAtDomain: String): Boolean {
		return serviceForAccount.containsKey(userAtDomain)
	}

	fun isServiceAvailableForAnyAccount(): Boolean {
		return serviceForAccount.isNotEmpty()
	}

	/**
	 * Only XMPP accounts whose state is Registered match. Callers get null otherwise and skip
	 * their work.
	 */
	private fun getXmppAccount(accId: String): XmppAccount? {
		return accountController.getAccounts(AccountsFilter.XMPP).firstOrNull {
			accId == it.userAtDomain && it.state == ERegistrationState.Registered
		}?.sdkXmppAccount
	}

	fun sendMessage(chatRoom: ChatRoom, message: String, isReadyToSend: Boolean = true, dbMessage: Message? = null) {
		imExecutorService.execute {
			Log.d(TAG, "sendMessage: isReadyToSend [$isReadyToSend] sending first time [${dbMessage == null}]  room [${chatRoom.name}]")
			val time = Date().time
			// Collab takes precedence over group chat; anything else is sent as CHAT_ROOM.
			val chatType = if (chatRoom.isCollab) {
				ChatType.GROUPCHAT_COLLAB
			} else {
				if (chatRoom.isGroupChat) {
					ChatType.PCR_GROUPCHAT
				} else {
					ChatType.CHAT_ROOM
				}
			}

			// On a resend the stored Message is reused, so the same row is updated rather than
			// duplicated.
			val msg = dbMessage ?: Message(0,
					chatRoom.id,
					chatType,
					1,
					time,
					time,
					message,
					time.toString(),
					MessageReadState.READ,
					chatRoom.chatKey.fullJid)

			// When isReadyToSend is false, the message is only stored and nothing goes to the SDK.
			if (isReadyToSend) {
				// -1 covers both a room missing from the cache and an SDK send that returned -1.
				// In either case nothing is recorded in sentMessages.
				val cacheId = cache.getXmppChat(chatRoom.chatKey)?.sendMessage(message, "") ?: -1
				if (cacheId == -1) {
					Log.e(TAG, "sendMessage: Chat room not found in cache, message does not sent")
				} else {
					sentMessages[cacheId] = msg
					Log.d(TAG, "sendMessage: Sent id [$cacheId]")
				}
			}

			if (dbMessage == null) {
				chatRepo.addMessage(msg)
			} else {
				chatRepo.updateMessages(listOf(msg))
			}
		}
	}

	/**
	 * For each room in the server's joined list, one of two branches runs. If the room is cached
	 * and joined, its stored row is reconciled. Otherwise the room is prepared for joining and its
	 * info is requested. Server times are seconds and are multiplied by 1000 into milliseconds.
	 */
	private fun joinSyncedRooms(rooms: List<JoinedRoomData>, account: XmppAccount) {
		with(XmppApiMultiUserChat.get(account)) api@{
			val roomsFromDb = mutableListOf<ChatRoom>().apply {
				addAll(chatRepo.getAllChatRooms())
				addAll(chatRepo.getAllGroupChats())
			}

			val chatKeysFromDb = roomsFromDb.map {
				it.chatKey
			}

			for (data in rooms) {
				Log.d(TAG, "joinSyncedRooms: Cached in sync: ${data.roomJid}")
				// If no stored row matches, find returns null and this room is left untouched.
				if (cache.getXmppChat(data.roomJid) != null && cache.joined(data.roomJid)) {
					roomsFromDb.find {
						it.hasSameChatKey(data.roomJid)
					}?.apply {
						val owners = if (data.roomCreator.isNotEmpty()) {
							val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, account.userAtDomain, data.roomCreator)
							ParticipantsSet(buddyKey)
						} else {
							ParticipantsSet()
						}

						// Owners are compared by their string form, and only for private rooms.
						// For example, a server joinTime of 5 compares against a stored joinTime
						// of 5000.
						if ((this.owners.toString() != owners.toString() && !this.publicRoom)
								|| this.joinTime != data.joinTime * 1000
								|| (data.roomName.isNotEmpty() && this.name != data.roomName)) {

							if (!publicRoom) {
								this.owners = owners
							}

							joinTime = data.joinTime * 1000
							// modTime never moves backwards.
							modTime = modTime.coerceAtLeast(data.joinTime * 1000)

							if (data.roomName.isNotEmpty()) {
								name = data.roomName
							}
						}

						if (state != ChatRoomState.ACTIVE) {
							Log.d(TAG, "joinSyncedRooms: [$name] ACTIVE")
							state = ChatRoomState.ACTIVE
						}

						val notificationLevel = PrivateStorageJoinedRoomsParser.parseNotificationLevel(data.notification)
						if (this.notificationsLevel != notificationLevel) {
							this.notificationsLevel = notificationLevel
						}

						// Here lastViewedMessage only moves forward. The join branch below
						// overwrites it unconditionally.
						if (this.lastViewedMessage < data.lastViewed * 1000) {
							this.lastViewedMessage = data.lastViewed * 1000
						}
						chatRepo.updateChatRoom(this)
					}
				} else {
					Log.d(TAG, "Joining room from sync: ${data.roomJid} join time: ${data.joinTime}")
					// Join to room
					val chatRoomToJoin = if (!chatKeysFromDb.contains(data.roomJid)) {
						val chatType = if (data.isGroupChat) ChatType.PCR_GROUPCHAT else ChatType.CHAT_ROOM
						Pair(ChatRoom(
								type = chatType.typeId,
								chatKey = data.roomJid,
								accountId = this@api.account.userAtDomain,
								joinTime = data.joinTime * 1000,
								modTime = data.joinTime * 1000,
								notificationsLevel = PrivateStorageJoinedRoomsParser.parseNotificationLevel(
										data.notification)), false)
					} else {
						Pair(roomsFromDb.first {
							it.hasSameChatKey(data.roomJid)
						}, true)
					}

					// Set the room creator as owner
					with(chatRoomToJoin.first) {
						// The creator becomes the sole owner of a private room. It is also
						// recorded under key 3 in the participant map, and the pulse triggers a
						// flush.
						if (data.roomCreator.isNotEmpty() && !publicRoom) {
							val creator = Participant(data.roomCreator, EAccountType.Xmpp, account.userAtDomain)
							val owners = mapOfParticipantsPerRoom.getOrPut(chatKey) {
								mutableMapOf()
							}.getOrPut(3) {
								ParticipantsSet()
							}

							owners.add(creator)
							this.owners = ParticipantsSet(listOf(creator))
							participantChangedObservable.onNext(1)
						}

						joinTime = data.joinTime * 1000
						modTime = modTime.coerceAtLeast(data.joinTime * 1000)
						// creationTime is taken from the join time only when it is still unset and
						// the user owns the room.
						if (creationTime == 0L && isUserOwner) {
							creationTime = data.joinTime * 1000
						}

						lastViewedMessage = data.lastViewed * 1000
						if (data.roomName.isNotEmpty()) {
							name = data.roomName
						}

						val notificationLevel = PrivateStorageJoinedRoomsParser.parseNotificationLevel(data.notification)
						if (this.notificationsLevel != notificationLevel) {
							this.notificationsLevel = notificationLevel
						}

						val chat = getMultiUserChat(this.chatKey, this@api)

						// No join call is made here. The chat is cached as
						// WAITING_TO_JOIN_FROM_SYNC, keeps this room as notSavedchatRoom, has its
						// participant sets emptied, and only requests room info.
						chat?.let {
							cache.add(it, this.chatKey)
							setChatRoomState(this.chatKey, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC)
							cache.getChatRoomCacheItem(it)?.notSavedchatRoom = this
							mapOfParticipantsPerRoom.getOrPut(this.chatKey) {
								mutableMapOf()
							}.forEach { (_, participants) ->
								participants.clear()
							}

							participantChangedObservable.onNext(0)
							it.getRoomInfo()
							Log.d(TAG, "Planning to Join to room ${this.chatKey}" + " with string: ${this@ChatRoomApiImpl.getLastMessageDateString(this)}")
						}
					}
				}
			}
		}
	}

	/**
	 * Only rooms from getAllChatRooms are checked. A room missing from the server list is deleted
	 * when its cache item is ready or it is already OFFLINE. Otherwise it is first marked OFFLINE,
	 * so the next pass that still misses it deletes it.
	 */
	private fun leaveNonSyncedRooms(rooms: List<JoinedRoomData>) {
		for (chatRoom in chatRepo.getAllChatRooms()) {
			val isRoomReady = cache.getChatRoomCacheItem(chatRoom.chatKey)?.ready == true

			if (rooms.find {
						it.hasSameChatKey(chatRoom.chatKey)
					} == null) {
				Log.d(TAG, "leaveNonSyncedRooms [${chatRoom.name}] isRoomReady $isRoomReady")
				if (isRoomReady) {
					deleteRoomInRepository(chatRoom)
				} else if (chatRoom.state == ChatRoomState.OFFLINE) {
					deleteRoomInRepository(chatRoom)
				} else {
					chatRoom.state = ChatRoomState.OFFLINE
					chatRepo.updateChatRoom(chatRoom)
				}
			}
		}
	}

	/**
	 * Removes both the repository row and the cache entry for the room.
	 */
	private fun deleteRoomInRepository(chatRoom: ChatRoom) {
		Log.d(TAG, "deleteRoomInRepository: [${chatRoom.name}] ${chatRoom.chatKey}")
		chatRepo.deleteChatRoom(chatRoom)
		cache.deleteChatRoom(chatRoom.chatKey)
	}

	/**
	 * A public room goes OFFLINE when the server room list no longer has it. Rooms already OFFLINE
	 * are not rewritten.
	 */
	internal fun markPublicRoomsNotOnServerAsOffline() {
		for (room in chatRepo.getAllChatRooms()) {
			if (room.publicRoom && !chatRepo.serverRoomsRepo.has(room.chatKey) && room.state != ChatRoomState.OFFLINE) {
				Log.d(TAG, "markPublicRoomsNotOnServerAsOffline: [${room.name}] goes OFFLINE")
				room.state = ChatRoomState.OFFLINE
				chatRepo.updateChatRoom(room)
			}
		}
	}

	/**
	 * Blocks on the repository and converts milliseconds to seconds. A modificationTime of 1234567
	 * gives "since:1234", and no messages gives "since:0".
	 */
	internal fun getLastMessageDateString(chatRoom: ChatRoom): String {
		// if dbMessages exists
		val message: Message? = chatRepo.getLastMessageForChatRoom(chatRoom.id).blockingGet()
		val seconds = message?.modificationTime ?: 0L
		return "since:${seconds / 1000}"
	}

	fun inviteMembers(chatRoom: ChatRoom) {
		imExecutorService.execute {
			cache.getXmppChat(chatRoom.chatKey)?.also { xmc ->
				inviteUninvited(chatRoom, xmc)
			}
		}
	}

	/**
	 * The repository write completes first. Only then does the SDK part run on imExecutorService,
	 * refreshing configuration and pushing the topic, and only if a chat is cached.
	 */
	fun updateRoomDetails(chatRoom: ChatRoom): Completable {
		return chatRepo.updateChatRoomCompletable(chatRoom).andThen(
				Completable.fromRunnable {
					cache.getXmppChat(chatRoom.chatKey)?.apply {
						requestConfigurations()
						updateTopic(chatRoom.topic, this)
					}
				}.subscribeOn(Schedulers.from(imExecutorService)))
	}

	/**
	 * An empty topic is sent as a single space instead of an empty subject.
	 */
	private fun updateTopic(topic: String, chat: XmppMultiUserChat) {
		if (topic.isEmpty()) {
			chat.changeSubject(" ")
		} else {
			chat.changeSubject(topic)
		}
	}

	fun removeMember(chatRoom: ChatRoom, jid: BareJid) {
		Log.d(TAG, "removeMember: $jid")
		imExecutorService.execute {
			val chat = cache.getXmppChat(chatRoom.chatKey)
					?: run {
						Log.w(TAG, "Chat object not found for ${chatRoom.chatKey}")
						return@execute
					}

			// Affiliation 0 is applied to the given jid with a fixed reason string.
			chat.changeJidAffiliation(jid.rawValue, 0, "removeMember")
		}
	}

	fun clearCacheForAccount(account: XmppAccount) {
		Log.d(TAG, "ClearCacheForAccount ${account.userAtDomain}")
		cache.clearCacheForAccount(account)
	}

	fun getRoomInfo(api: XmppApiMultiUserChat, chatKey: Jid) {
		Log.d(TAG, "getRoomInfo: $chatKey ")
		getMultiUserChat(chatKey, api).also { xmc ->
			cache.add(xmc, chatKey)
			xmc.getRoomInfo()
		}
	}

	fun getRoomInfo(localRoomInfo: LocalRoomInfo) {
		this.getRoomInfo(localRoomInfo.accId, localRoomInfo.jid)
	}

	fun getRoomInfo(accId: String, jid: Jid) {
		getXmppAccount(accId)?.let { it ->
			XmppApiMultiUserChat.get(it)?.let { xmc ->
				getRoomInfo(xmc, jid)
			}
		}
	}

	/**
	 * Returns false only when no chat is cached. True means the list requests were queued, not
	 * that they finished.
	 */
	fun requestMembersList(chatRoom: ChatRoom): Boolean {
		cache.getXmppChat(chatRoom.chatKey)?.apply {
			requestMemberList(this, chatRoom.chatKey)
		} ?: return false

		return true
	}

	/**
	 * Every room is built as public, with lastViewedMessage and modTime set to the same moment. It
	 * is not stored; it waits in the cache as notSavedchatRoom with state WAITING_TO_JOIN while
	 * room info is fetched.
	 */
	@SuppressLint("CheckResult")
	fun joinRooms(roomsJid: List<LocalRoomInfo>, account: XmppAccount) {
		imExecutorService.execute {
			with(XmppApiMultiUserChat.get(account)) {
				val joinTime = System.currentTimeMillis()
				roomsJid.forEach { info ->
					val chatRoom = ChatRoom(
							type = ChatType.CHAT_ROOM.typeId,
							chatKey = info.jid,
							name = info.name,
							accountId = account.userAtDomain,
							publicRoom = true,
							lastViewedMessage = joinTime,
							modTime = joinTime)
					getMultiUserChat(chatRoom.chatKey, this)?.also { xmc ->
						cache.add(xmc, chatRoom.chatKey)
						setChatRoomState(chatRoom.chatKey, ChatRoomCacheState.WAITING_TO_JOIN)
						cache.getChatRoomCacheItem(xmc)?.notSavedchatRoom = chatRoom
						xmc.getRoomInfo()
						Log.d(TAG, "Planning to Join to room ${chatRoom.chatKey}" + " with string: ${getLastMessageDateString(chatRoom)}")
					}
				}
			}
		}
	}

	/**
	 * A chat made here is not cached; callers add it themselves.
	 */
	private fun getMultiUserChat(chatRoomKey: Jid, api: XmppApiMultiUserChat): XmppMultiUserChat {
		return cache.getXmppChat(chatRoomKey) ?: api.createChat(chatRoomKey.userAtDomain)
	}

	/**
	 * A non-owner sets its own affiliation to 0 and leaves; an owner destroys the room. The room
	 * is then dropped from the cache and from the account's joined-room sync. The repository row
	 * is deleted even when no chat was cached.
	 */
	fun deleteRoomSync(chatRoom: ChatRoom) {
		cache.getXmppChat(chatRoom.chatKey)?.apply {
			if (!chatRoom.isUserOwner) {
				val account = this.api.account
				changeJidAffiliation(account.userAtDomain, 0, "")
				leave("deleteRoom")
			} else {
				destroy("deleteRoom", "", "")
			}

			cache.remove(this)

			val account = this.api.account
			joinedRoomSyncApis[account]?.removeJoinedRoom(JoinedRoomData(chatRoom.chatKey))
		}

		deleteRoomInRepository(chatRoom)
	}

	/**
	 * Same work as deleteRoomSync, but run on imExecutorService.
	 */
	fun deleteRoomAsync(chatRoom: ChatRoom) {
		imExecutorService.execute {
			deleteRoomSync(chatRoom)
		}
	}

	/**
	 * Same work as deleteRoomSync, but run on the io scheduler when subscribed.
	 */
	fun deleteRoomCompletable(chatRoom: ChatRoom): Completable {
		return Completable.fromRunnable {
			deleteRoomSync(chatRoom)
		}.subscribeOn(Schedulers.io())
	}

	/**
	 * Leaves the chat and empties the room's messages, but keeps its repository row.
	 */
	fun deleteCollabChatRoom(jid: Jid) {
		imExecutorService.execute {
			// find xmpp chat in cache by chatKey
			cache.getXmppChat(jid)?.apply {
				leave("deleteCollabChatRoom")
				cache.remove(this)
			}
			deleteAllMessagesInRoom(jid)
		}
	}

	private fun deleteAllMessagesInRoom(jid: Jid) {
		chatRepo.getChatRoomByJid(jid)?.apply {
			val messages = chatRepo.getAllMessagesForChat(id).blockingGet()
			chatRepo.deleteMessages(messages)
			Log.d(TAG, "deleteAllMessagesInRoom: ${messages.size} messages are deleted!")
		}
	}

	/**
	 * Both list requests, 4 and then 2, are queued on imExecutorService in that order.
	 */
	internal fun requestMemberList(chat: XmppMultiUserChat, chatKey: Jid) {
		imExecutorService.execute {
			Log.d(TAG, "requestMemberList ${chatKey.userAtDomain} in cache: ${cache.getChatKeyByChat(chat)}")
			chat.requestList(4)
			chat.requestList(2)
		}
	}

	val chatHandler: XmppMultiUserChatHandler
		get() = handler

	// Xmpp init sync functions

	internal fun applyServerData(activeJoinedRoom: List<JoinedRoomData>, xmppAccount: XmppAccount) {
		Log.d(TAG, "ApplyServerData rooms [${activeJoinedRoom.size}]")
		joinSyncedRooms(activeJoinedRoom, xmppAccount)
		leaveNonSyncedRooms(activeJoinedRoom)
		markMessagesRead(activeJoinedRoom)
	}

	/**
	 * Offline rooms are skipped. Each pending message is resent through sendMessage with its
	 * stored row, so each resend is queued separately and updates that row.
	 */
	internal fun resendAllPendingMessages(chatRoom: ChatRoom) {
		Log.d(TAG, "resendAllPendingMessages [${chatRoom.name}]")
		if (!chatRoom.isOffline) {
			val pendingMessages = chatRepo.getMessagesForChatRoomWithPendingStatus(chatRoom.id).blockingGet()
			pendingMessages.forEach {
				Log.d(TAG, "resendAllPendingMessages text '${it.text.first()}*' chatRoom [${chatRoom.name}]")
				sendMessage(chatRoom, it.text, true, it)
			}
		}
	}

	private fun markMessagesRead(activeJoinedRoom: List<JoinedRoomData>) {
		for (data in activeJoinedRoom) {
			// The sync data's last-viewed id is matched against message external ids. An unknown
			// id leaves the room's read state unchanged.
			val msg = chatRepo.getMessageByExternalId(data.lastViewedMsgId)
			if (msg != null) {
				markMessagesReadUpToTimeForChatRoom(msg.chatId, msg.creationTime)
			}
		}
	}

	/**
	 * Marks read every unread message created at or before time. For example, unread messages at
	 * 100, 200 and 300 with time 200 leave only the one at 300 unread.
	 */
	internal fun markMessagesReadUpToTimeForChatRoom(chatId: Long, time: Long) {
		val unreadMessagesIds = mutableListOf<Message>()
		for (msg in chatRepo.getUnreadMessagesForChatRoom(chatId).blockingGet()) {
			if (msg.creationTime <= time) {
				unreadMessagesIds.add(msg)
			}
		}

		unreadMessagesIds.forEach {
			it.readState = MessageReadState.READ
		}

		chatRepo.markRead(unreadMessagesIds)
	}

	/**
	 * Only rooms already in the server room repository are touched, and nothing changes when the
	 * creation string does not parse. A parsed creation time of 0 removes the room; any other
	 * value stores description, topic and hasInfo.
	 */
	internal fun updateLocalRoomInfo(jid: Jid, state: Xmppmultiuserchat.XmppMultiUserChatRoomState) {
		chatRepo.serverRoomsRepo.get(jid)?.also { r ->
			parseStringToDate(state.creation)?.also {
				r.creationTime = it.time

				if (r.creationTime == 0L) {
					chatRepo.serverRoomsRepo.remove(jid)
				} else {
					r.description = state.description
					r.topic = state.subject
					r.hasInfo = true
					chatRepo.serverRoomsRepo.update(r)
				}
			}
		}
	}

	/**
	 * Asks every active account's multi-user chat API for the room list, on imExecutorService.
	 */
	fun updateRoomList() {
		imExecutorService.execute {
			for (account in activeAccounts) {
				XmppApiMultiUserChat.get(account)?.also {
					it.getRoomList()
				}
			}
		}
	}

	fun updateJoinedRooms() {
		// Runs on the caller's thread and iterates joinedRoomSyncApis directly.
		for ((_, impl) in joinedRoomSyncApis) {
			impl.fetchAndUpdate()
		}
	}

	// deliver the newly created room to all invited
	internal fun inviteToNewRoom(chatRoom: ChatRoom, chat: XmppMultiUserChat) {
		// Only CHAT_ROOM and PCR_GROUPCHAT are handled. A group chat gives every invitee
		// affiliation 2, clears the invited set and then sets the own account to 2 as well.
		if (chatRoom.type == ChatType.CHAT_ROOM.typeId) {
			inviteUninvited(chatRoom, chat)
		} else if (chatRoom.type == ChatType.PCR_GROUPCHAT.typeId) {
			for (participant in chatRoom.invited) {
				Log.d(TAG, "Adding  ${participant.remoteAddress} as member to group chat ${chatRoom.chatKey}")
				chat.changeJidAffiliation(participant.remoteAddress, 2, "")
			}

			chatRoom.invited.clear()
			val ownAccountId = chatRoom.accountId
			Log.d(TAG, "Change own ($ownAccountId) affiliation to member.")
			chat.changeJidAffiliation(ownAccountId, 2, "")
		}
	}

	/**
	 * Invitees already in members are skipped. In private rooms a group chat uses affiliation 2
	 * and other types use 3. Public rooms instead send the room's invite link in a one-to-one XMPP
	 * message. The invited set is cleared in all cases.
	 */
	private fun inviteUninvited(chatRoom: ChatRoom, chat: XmppMultiUserChat) {
		for (participant in chatRoom.invited) {
			if (!chatRoom.members.containsRemoteAddress(participant.remoteAddress)) {
				if (!chatRoom.publicRoom) {
					if (chatRoom.type == ChatType.PCR_GROUPCHAT.typeId) {
						Log.d(TAG, "Inviting as member ${participant.remoteAddress}")
						chat.changeJidAffiliation(participant.remoteAddress, 2, "")
					} else {
						Log.d(TAG, "Inviting as owner ${participant.remoteAddress}")
						chat.changeJidAffiliation(participant.remoteAddress, 3, "")
					}
				} else {
					chatApi.sendMessage(ParticipantsSet(setOf(participant)),
							chatRoom.getChatRoomInviteLink(),
							ChatType.XMPP,
							"")
				}
				Log.d(TAG, "inviting ${participant.remoteAddress}")
			}
		}
		chatRoom.invited.clear()
	}

	/**
	 * Does nothing if the room row or its cached chat is missing. After the invite, a private room
	 * also gets an affiliation change; a public room only reaches CrashInDebug.
	 */
	fun reInviteToPrivateRoom(chatRoomId: Long, buddy: XmppBuddy) {
		Log.d(TAG, "reInviteToPrivateRoom $chatRoomId, ${buddy.imAddress}")
		imExecutorService.execute {
			val room = chatRepo.getChatRoom(chatRoomId) ?: return@execute

			cache.getXmppChat(room.chatKey)?.apply {
				Log.d(TAG, "inviting as owner ${buddy.imAddress}")
				invite(buddy.imAddress, "")

				if (!room.publicRoom) {
					val priv = if (room.type == ChatType.PCR_GROUPCHAT.typeId) 2 else 3
					changeJidAffiliation(buddy.imAddress, priv, "")
				} else {
					CrashInDebug.with(TAG, "Reinvite is only for private rooms.")
				}
			}
		}
	}

	fun updateNotificationInPrivateData(chatRoom: ChatRoom) {
		// The helper is matched on userAtDomain. If none matches, CrashInDebug is raised and
		// nothing is stored.
		val syncApi = joinedRoomSyncApis.entries.find {
			chatRoom.accountId == it.key.userAtDomain
		} ?: run {
			CrashInDebug.with(TAG, "Entry not found for ${chatRoom.accountId}")
			return
		}

		syncApi.value.apply {
			updateField((chatRoom.chatKey to (JoinRoomStorageField.NOTIFICATION to
					PrivateStorageJoinedRoomsParser.notificationLevelToString(
							chatRoom.notificationsLevel))))
		}
	}

	sealed class StartNewGroupChatResult {
		object Timeout : StartNewGroupChatResult()
		class Error(val message : String) : StartNewGroupChatResult()
		class Success(val chatRoom: ChatRoom) : StartNewGroupChatResult()
	}

	/**
	 * The account is resolved from the first participant's account and key type. Returns null for
	 * an empty set.
	 */
	private fun getAccountFromParticipantSet(participants: ParticipantsSet): Account? {
		// get the account from the first participant
	    val participantFirst: Participant = participants.getFirst() ?: return null
		return accountController.getAccount(
			AccountsFilter.ALL_USER_AT_DOMAIN(
				participantFirst.account,
				BuddyKeyUtils.getAccountTypeFromBuddyKey(participantFirst.key)
			)
		)
	}

	/**
	 * An existing group chat whose participants match is returned as Success without creating
	 * anything. Without an account for the first participant, an Error result carrying the string
	 * resource is returned.
	 */
	fun createGroupChat(buddyList: List<String>) : Single<StartNewGroupChatResult> {
		val participants = ParticipantsSet().apply {
			addAll(buddyList.map { buddyKey ->
				Participant(buddyKey)
			})
		}

		val activeAccount: Account? = getAccountFromParticipantSet(participants)
		if (activeAccount == null) {
			return Single.just(StartNewGroupChatResult.Error(getString(R.string.tNoAccountActive)))
		}

		val existingChatRoom =
				chatRepo.getAllGroupChats().find {
					groupChat.doParticipantsMatch(it, participants)
				}

		return if (existingChatRoom != null) {
			Single.just(StartNewGroupChatResult.Success(existingChatRoom))
		} else {
			startNewGroupChat(participants, activeAccount)
		}
	}

	/**
	 * The returned Single waits on roomSavedSubject for a room accepted by
	 * StartNewGroupChatRoomFilter and maps it to a result. It yields Timeout after 10 seconds.
	 * take(1) ends it on the first match. Because the subject does not replay, only rooms saved
	 * after the caller subscribes count.
	 */
	fun startNewGroupChat(participants: ParticipantsSet, account: Account)
			: Single<StartNewGroupChatResult> {
		val chatRoom = ChatRoom().apply {
			type = ChatType.PCR_GROUPCHAT.typeId
			// The port is stripped from both accountId and roomCreator, which keeps them in the
			// same form as the userAtDomain keys used elsewhere.
			accountId = ImpsUtils.removePortFromDomain(account.userAtDomain)
			invited = participants
			publicRoom = false
			creationTime = System.currentTimeMillis()
			joinTime = creationTime
			modTime = creationTime
			anonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS
			roomCreator = ImpsUtils.removePortFromDomain(account.userAtDomain)
		}
		val result = roomSavedSubject
				.filter(StartNewGroupChatRoomFilter(chatRoom))
				.map(StartNewGroupChatResultMapper)
				.timeout(
						10, TimeUnit.SECONDS, Schedulers.computation(),
						Observable.just(StartNewGroupChatResult.Timeout) as ObservableSource<ChatRoomApiImpl.StartNewGroupChatResult>)
				.take(1)
				.singleOrError()
		createRoom(chatRoom)

		return result
	}

	/**
	 * Runs on the caller's thread. Each jid gets affiliation 2, then the member lists are
	 * requested again; a missing chat only raises CrashInDebug.
	 */
	fun addParticipantsToGroupChat(chatRoom: ChatRoom, jids: Collection<BareJid>) {
		val chat = cache.getXmppChat(chatRoom.chatKey)
				?: run {
					CrashInDebug.with(TAG, "No chat object found for ${chatRoom.chatKey}.")
					return
				}

		for (jid in jids) {
			Log.d(TAG, "Inviting as member ${jid.rawValue}")
			chat.changeJidAffiliation(jid.rawValue, 2, "")
		}

		requestMembersList(chatRoom)
	}

	/**
	 * Built once at construction with this instance. chatHandler returns the same object.
	 */
	val handler: XmppMultiUserChatHandler = ChatRoomApiImplHandler(this)
}
