/*
 * Keeps a per-owner Room chat database, an in-memory list of chat rooms and a set of RxJava
 * subjects in step, so callers can read rooms quickly and react to message and room changes.
 * Writes go to the database first, then update the cached rooms, then emit the changed items on
 * the matching subject. The open database is also published through a BehaviorSubject, so queries
 * built with switchMap move to the new database when the owner changes. Many writes run on the
 * shared IM executor, while plain DAO reads run on the calling thread or on whatever scheduler
 * subscribes.
 */
package com.lanvino.common.controller.im.roomdb

import android.content.Context

import androidx.room.Room

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.mdm.Factories
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService

class ChatRepoImpl(val context: Context, var owner: String, private val imExecutorService: ScheduledExecutorService) {

    val serverRoomsRepo = ServerRoomsRepoImpl()
    /**
     * Copy-on-write list, so the finders below iterate a snapshot while executor tasks add or
     * remove rooms. It holds only room types loaded by reloadCache or added and updated here.
     */
    private val roomsCache = CopyOnWriteArrayList<ChatRoom>()
    /**
     * Replays the current database to each new subscriber; changeOwner pushes the replacement,
     * which makes every switchMap flow below drop its query on the old database and restart on the
     * new one.
     */
    private val imDbSubject: BehaviorSubject<ImProviderDb> = BehaviorSubject.create()

    /**
     * Serialized subjects accept onNext from the executor and from caller threads at once without
     * breaking the Rx emission contract.
     */
    var observableChatRoomAdded: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    var observableChatRoomUpdated: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    var observableChatRoomMessagesRead: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()

    var observableMessagesAdded: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    var observableMessagesUpdated: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    var observableMessagesRemoved: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    var observableMessagesRead: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()

    /**
     * One stream of every message change; subscribers cannot tell which of the four kinds fired.
     */
    val observableMessagesChanged = observableMessagesAdded
            .mergeWith(observableMessagesUpdated)
            .mergeWith(observableMessagesRemoved)
            .mergeWith(observableMessagesRead)

    var imDb: ImProviderDb

    /**
     * imDb must be assigned before it is published and before reloadCache queries it. The cache
     * fills asynchronously on the executor, so lookups made straight after construction may find
     * no rooms.
     */
    init {
        imDb = createImProviderDb()
        imDbSubject.onNext(imDb)
        reloadCache()
    }

    fun getOnRoomAddedObservable(): Subject<List<ChatRoom>> {
        return observableChatRoomAdded
    }

    val onRoomUpdatedObservable: Subject<List<ChatRoom>>
        get() = observableChatRoomUpdated

    fun getOnRoomReadObservable(): Subject<List<ChatRoom>> = observableChatRoomMessagesRead

    fun getOnMessagesUpdatedObservable(): Subject<List<Message>> {
        return observableMessagesUpdated
    }

    fun getOnMessagesAddedObservable(): Subject<List<Message>> {
        return observableMessagesAdded
    }

    fun getOnMessagesRemovedObservable(): Subject<List<Message>> {
        return observableMessagesRemoved
    }

    fun getOnMessagesReadObservable(): Subject<List<Message>> = observableMessagesRead

    /**
     * Returns a new sorted list, but its elements are the cached objects themselves, newest
     * modTime first.
     */
    fun getAllChatRooms(): List<ChatRoom> {
        return roomsCache.filter { it.type == ChatType.CHAT_ROOM.typeId }.sortedByDescending { it.modTime }
    }

    fun getAllGroupChats(): List<ChatRoom> {
        return roomsCache.filter { it.isGroupChat }.sortedByDescending { it.modTime }
    }

    /**
     * Matches on chatKey and returns the first such room, or null if the cache has not loaded it
     * yet.
     */
    fun getChatRoomByJid(jid: Jid): ChatRoom? {
        return roomsCache.find { it.chatKey == jid }
    }

    fun getChatRoom(id: Long): ChatRoom? {
        return roomsCache.find { it.id == id }
    }

    /**
     * Fires a bare signal for any message event, any room update and any database room change.
     * Room table changes go through onBackpressureLatest so a burst collapses to the newest signal
     * before it becomes an Observable.
     */
    fun getDataChangedObservable(): Observable<GenericSignal> {
        return observableMessagesChanged.map { GenericSignal }.mergeWith(
                trackAllRoomChanges().onBackpressureLatest().toObservable()
        ).mergeWith(observableChatRoomUpdated.map { GenericSignal })
    }

    /**
     * Runs synchronously on the calling thread. A message whose externalId is already stored is
     * dropped silently, with no event.
     */
    fun addMessage(message: Message) {
        //prevent messages with same id to duplicate in db
        if (imDb.getMessageDao().getMessageByExternalId(message.externalId) == null) {
            //insert new message
            message.id = imDb.getMessageDao().insertMessage(message)


            // modTime only moves forward. A room at modTime 500 receiving a message created at 300
            // stays at 500, while one created at 700 raises it to 700, persists it and emits a
            // copy of the room.
            if (message.chatType == ChatType.CHAT_ROOM || message.chatType == ChatType.PCR_GROUPCHAT) {
                roomsCache.find { it.id == message.chatId }?.let {
                    if (it.modTime < message.creationTime) {
                        it.modTime = message.creationTime
                        imDb.getChatRoomDao().updateChatRoom(it)
                        observableChatRoomUpdated.onNext(listOf(it.copy()))
                    }
                }
            }

            //notify listeners
            observableMessagesAdded.onNext(listOf(message))
        }
    }

    /**
     * The lock covers only the server-side registration and the building of the Single. The insert
     * and cache work run later, on whatever thread subscribes.
     */
    @Synchronized
    fun addChatRoom(chatRoom: ChatRoom): Single<Long> {
       // The server-side entry is added at call time, even if the returned Single is never
       // subscribed.
       chatRoom.let { roomToAdd->
            serverRoomsRepo.add(LocalRoomInfo(name = roomToAdd.name, accId = roomToAdd.accountId, jid = roomToAdd.chatKey, creationTime = roomToAdd.creationTime))

            return Single.fromCallable {
                val roomId: Long = imDb.getChatRoomDao().insertRoom(roomToAdd)

                // Any cached room with the same chatKey is replaced. The cached copy carries the
                // new id, but the caller's object keeps its old id.
                roomsCache.find { it.chatKey == roomToAdd.chatKey }?.apply { roomsCache.remove(this) }
                roomToAdd.copy().apply {
                    id = roomId
                    roomsCache.add(this)
                    observableChatRoomAdded.onNext(listOf(this.copy()))
                }
                roomId
            }
        }
    }

    /**
     * Returns at once. The write happens later on the executor, so the lock only orders the
     * submissions.
     */
    @Synchronized
    fun updateChatRoom(chatRoom: ChatRoom) {
        imExecutorService.execute() {
            updateChatRoomSynchronous(chatRoom)
        }
    }

    /**
     * Nothing happens until subscription; the write then runs on the IM executor.
     */
    fun updateChatRoomCompletable(chatRoom: ChatRoom): Completable {
        return Completable.fromRunnable {
            updateChatRoomSynchronous(chatRoom)
        }.subscribeOn(Schedulers.from(imExecutorService))
    }

    /**
     * Replaces by chatKey rather than id, and adds the room if none matched. Cache and listeners
     * get separate copies, so later changes to the caller's object reach neither.
     */
    private fun updateChatRoomSynchronous(chatRoom: ChatRoom) {
        imDb.getChatRoomDao().updateChatRoom(chatRoom)
        roomsCache.find { it.chatKey == chatRoom.chatKey }
                ?.apply {
                    roomsCache.remove(this)
                }
        roomsCache.add(chatRoom.copy())
        observableChatRoomUpdated.onNext(listOf(chatRoom.copy()))
    }

    /**
     * blockingGet blocks the calling thread until the message query returns. deleteMessages then
     * runs on the executor, so the room row can be removed before its messages. No room event is
     * emitted, only the messages-removed event.
     */
    fun deleteChatRoom(chatRoom: ChatRoom) {
        Log.d(TAG, "deleteChatRoom: ${chatRoom.chatKey}")

        imDb.getMessageDao().getAllMessagesForChat(chatRoom.id).blockingGet().let { messages ->
            //delete result messages
            messages.takeIf { it.isNotEmpty() }?.let {
                deleteMessages(it)
            }
        }

        //delete chat room
        imDb.getChatRoomDao().deleteRoom(chatRoom)
        roomsCache.find { it.chatKey == chatRoom.chatKey }?.apply { roomsCache.remove(this) }
    }

    fun getLastMessageForChatRoom(id: Long): Maybe<Message> {
        return imDb.getMessageDao().getLastMessageForChat(id, ChatType.CHAT_ROOM.typeId)
    }

    //messages for all chats on room (chat and groupChat)
    fun getLastMessageForRoom(id: Long): Maybe<Message> {
        return imDb.getMessageDao().getLastMessageForRoom(id)
    }

    /**
     * Passes the chat-room type id, plus a fixed limit argument whose meaning is set by the DAO.
     */
    fun getLastNotLocalMessageForChatRoom(id: Long): Maybe<Message> {
        return imDb.getMessageDao().getLastNotLocalMessageForChatRoom(id, ChatType.CHAT_ROOM.typeId, 20)
    }

    fun getUnreadMessagesAllChatRooms(): Single<List<Message>> {
        return imDb.getChatRoomDao().getUnreadMessagesAllChatRooms()
    }

    fun getUnreadMessagesNotSwipedAllChatRooms(): Single<List<Message>> {
        return imDb.getChatRoomDao().getUnreadNotSwipedMessagesForChatRooms()
    }

    fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>> {
        return imDb.getChatRoomDao().getUnreadMessagesForChatRoom(id)
    }

    fun getMessagesForChatRoomWithPendingStatus(id: Long): Single<List<Message>> {
        return imDb.getChatRoomDao().getMessagesForChatRoomWithPendingStatus(id)
    }

    /**
     * Each owner has its own database file, so a different owner closes the current database and
     * opens another. Repeating the same owner keeps everything as it is.
     */
    fun changeOwner(owner: String) {
        if(owner == this.owner) {
            Log.d(TAG, "Same owner: $owner")
            return
        }
        this.owner = owner
        // The server room list is cleared, the cache reload is started, and only then is the new
        // database published, so switchMap flows restart against the new owner. Methods that read
        // imDb directly use whichever database is open when they are called.
        imDb.close()
        imDb = createImProviderDb()

        serverRoomsRepo.clear()
        reloadCache()
        imDbSubject.onNext(imDb)
    }

    /**
     * The file name is the owner appended to "im", so owner "42" opens "im42". The migrations let
     * an older file at any schema version from 1 to 5 be upgraded to 6.
     */
    private fun createImProviderDb(): ImProviderDb {
        return Room.databaseBuilder(context.applicationContext, ImProviderDb::class.java, "im$owner")
                .openHelperFactory(Factories.getDBFactory().getSQLiteOpenHelperFactory())
                .addMigrations(MIGRATION_1_2,MIGRATION_2_3,MIGRATION_3_4,MIGRATION_4_5,MIGRATION_5_6)
                .build()
    }

    fun getMessageByExternalId(externalID: String): Message? {
        return imDb.getMessageDao().getMessageByExternalId(externalID)
    }

    /**
     * Emits the whole input list no matter how many rows the DAO reports as changed, and returns
     * that DAO count.
     */
    fun updateMessages(messages: List<Message>): Int {
        val message = imDb.getMessageDao().updateMessages(messages)
        observableMessagesUpdated.onNext(messages)
        return message
    }

    /**
     * Asynchronous. Listeners hear about the removal only after the delete has run on the
     * executor.
     */
    fun deleteMessages(messages: List<Message>) {
        imExecutorService.execute {
            imDb.getMessageDao().deleteMessages(messages)
            observableMessagesRemoved.onNext(messages)
        }
    }

    /**
     * An empty list schedules nothing. The passed objects are changed in place on the executor
     * thread, so callers holding them see READ after the task runs.
     */
    fun markRead(messages: List<Message>) {
        if (messages.isNotEmpty()) {
            imExecutorService.execute {
                messages.forEach { message ->
                    message.readState = MessageReadState.READ
                }
                imDb.getMessageDao().markRead(messages.map { it.id })
                observableMessagesRead.onNext(messages)
            }
        }
    }

    /**
     * If the id is not cached, a default ChatRoom() is emitted instead, on both the room-updated
     * and room-read subjects.
     */
    fun markReadChatRoom(chatRoomId: Long) {
        imExecutorService.execute {
            imDb.getMessageDao().markReadChat(chatRoomId)
            val chat = this.getChatRoom(chatRoomId)?:ChatRoom()
            observableChatRoomUpdated.onNext(listOf(chat))
            observableChatRoomMessagesRead.onNext(listOf(chat))
        }
    }

    fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int, type: ChatType): Single<List<Message>> {
        return imDb.getMessageDao().getNMessageWithOffsetForChat(id, type.typeId, offset, limit)
    }

    fun getMessageById(id: Long): Maybe<Message> {
        return imDb.getMessageDao().getMessageById(id)
    }

    fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>>{
        return imDb.getMessageDao().getMessagesWithIds(messageIds)
        }

    fun cachedRoomsContainJid(jid: Jid): Boolean {
        return roomsCache.find { it.chatKey == jid} != null
    }

    fun destroy() {
        imDb.close()
    }

    /**
     * Read states are turned into their stored string form before querying. The Flowable is bound
     * to the database open at call time and does not follow changeOwner, unlike the
     * imDbSubject-based flows below.
     */
    fun getFlowableUnreadMessageCount(chatKey: String): Flowable<Int> {
        val messageTypeConverters = MessageTypeConverters()

        return listOf(MessageReadState.UNREAD_NOT_SWIPED, MessageReadState.UNREAD_SWIPED)
            .map { messageTypeConverters.toStateString(state = it) }
            .let {
                imDb.getMessageDao().getFlowableMessageCountBy(chatKey, it)
            }
    }

    /**
     * Counts unread threads of chat-room type only; the group-chat variant below differs only in
     * type id.
     */
    fun getUnreadNonCollabThreadCountFlowable(): Flowable<Int> {
        val messageTypeConverters = MessageTypeConverters()

        return listOf(MessageReadState.UNREAD_NOT_SWIPED, MessageReadState.UNREAD_SWIPED)
            .map { messageTypeConverters.toStateString(state = it) }
            .let {
                imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap { imDb ->
                    imDb.getMessageDao().getThreadCountBy(ChatType.CHAT_ROOM.typeId, it)
                }
            }
    }

    fun getUnreadGroupChatThreadCountFlowable(): Flowable<Int> {
        val messageTypeConverters = MessageTypeConverters()

        return listOf(MessageReadState.UNREAD_NOT_SWIPED, MessageReadState.UNREAD_SWIPED)
                .map { messageTypeConverters.toStateString(state = it) }
                .let {
                    imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap { imDb ->
                        imDb.getMessageDao().getThreadCountBy(ChatType.PCR_GROUPCHAT.typeId, it)
                    }
                }
    }

    fun getCountOfUnreadMessages() = imDb.getMessageDao().getCountOfUnreadMessages()

    fun getAllMessagesForChat(chatId: Long): Single<List<Message>> {
        return imDb.getMessageDao().getAllMessagesForChat(chatId)
    }

    /**
     * Maps the DAO's count to a boolean: 0 gives false, any positive count gives true.
     */
    fun getRoomExistsFlowable(chatRoomId: Long): Flowable<Boolean> {
        return imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap { imDb ->
            imDb.getChatRoomDao().getRoomExistsFlowable(chatRoomId).map { it > 0 }
        }
    }

    fun getRoomsByNameFlowable(name: String): Flowable<List<ChatRoom>> {
        return imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap { imDb ->
            imDb.getChatRoomDao().getRoomsByName(name)
        }
    }

    fun trackAllRoomChanges(): Flowable<GenericSignal> {
        return imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap { imDb ->
            imDb.getChatRoomDao().trackAllRoomChanges().map { GenericSignal }
        }
    }

    /**
     * Runs the query and its result handling on the executor, covering both chat rooms and group
     * chats.
     */
    private fun reloadCache() {
        // The cache is replaced only once the query succeeds; on error it keeps its
        // old contents.
        imDb.getChatRoomDao().getAllRooms(
            roomTypes = listOf(ChatType.CHAT_ROOM.typeId, ChatType.PCR_GROUPCHAT.typeId)
        ).subscribeOn(Schedulers.from(imExecutorService)).observeOn(Schedulers.from(imExecutorService)).subscribe({
            // Merges in place so concurrent readers never see an empty list. For cache [A, B] and
            // result [B, C], adding C gives [A, B, C], and retainAll then leaves [B, C].
            roomsCache.addAll(it.filterNot(roomsCache::contains))
            roomsCache.retainAll(it)
        }, {
            Log.e(TAG, it)
        })
    }

    /**
     * Queries by passing the group-chat type itself, not its id.
     */
    fun getUnreadNotSwipedGroupChatMessages() = imDb.getChatRoomDao().getUnreadNotSwipedGroupChatMessages(groupChatType = ChatType.PCR_GROUPCHAT)

    fun getNumberOfUnreadMessagesForConversation(conversationId: Long) =
            imDb.getMessageDao().getNumberOfUnreadMessagesForConversation(conversationId)

    fun getLastMessageForConversation(conversationId: Long) =
            imDb.getMessageDao().getLastMessageForConversation(conversationId)

    /**
     * Tag used by every log line here.
     */
    companion object {private const val TAG = "ChatRepoImpl"}

}
