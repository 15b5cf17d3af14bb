/*
 * Keeps the message list for one open conversation or chat room and publishes it as a Flowable of
 * UI items. Every change becomes an (event code, items) pair. Local requests arrive through
 * processors, and database changes arrive from repository streams filtered to the current chat.
 * source() reduces each pair into the shared list on imExecutorService, then adds a group header
 * and applies the text filter. Selection changes skip the reducer and push the list straight out.
 * setChatData must run before loading, because every query and filter uses chatId, and whether
 * extendedConversationData has a chatRoom decides between the room repository and the older
 * conversation store.
 */
package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.im.roomdb.entities.Message
import android.annotation.SuppressLint
import android.content.Context
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.im.v2.FileTransferActionsHandler
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Combines the stored raw chat id and chat type of a room message into one ChatId so it can be
 * compared.
 */
val Message.chatId: ChatId get() = ChatId(chatId, chatType)

class InstantMessageDataProvider(
    val mContext: Context,
    val callback: IDataProviderEvents,
    private val imExecutorService: ScheduledExecutorService,
    private val chatApi: ChatApi,
    private val imData: ImData
) : FileTransferActionsHandler {

    private var extendedConversationData: ExtendedConversationData? = null
    // The shared item list, kept in compareTo order. It mixes messages with synthetic date
    // dividers, a no-more-messages divider and the group header. The copy-on-write type lets other
    // threads iterate a snapshot while the executor changes it.
    private var list = CopyOnWriteArrayList<MessageListItemData>()
    val disposables = CompositeDisposable()
    // Ids of messages that arrived flagged as deleted. They are not shown but still occupy
    // database rows, so calculateOffset adds their count when paging.
    private val removedMessagesId: HashSet<Long> = HashSet()
    private var chatId = ChatId(-1, ChatType.INVALID)
    // Ids of selected messages, kept alongside each item's selected flag. The count is
    // re-published after every change.
    private val selectedIms = CopyOnWriteArrayList<Long>()
    // Starts at 0 so new subscribers get a count right away. toSerialized allows onNext to be
    // called from several threads.
    private val mSelectedMessageCountObservable: Subject<Int> =
        BehaviorSubject.createDefault(0).toSerialized()

    var loading: AtomicBoolean = AtomicBoolean(false)
    var filter: String = ""

    data class GetSelectedMessagesAsStringResult(
        val text: String,
        val someWereSkipped: Boolean
    )

    // Carries new-list, filter and clean requests. The list in the pair is empty for these,
    // because the reducer loads or clears the data itself.
    private val sourceOfNewConversation = PublishProcessor.create<Pair<Int, List<MessageListItemData>>>()
    private val sourceOfLoadedMoreMessages = PublishProcessor.create<Pair<Int, List<MessageListItemData>>>()
    // Emits the current list after selection changes. It is merged after the reducer, so these
    // emissions are not narrowed by the search text.
    private val sourceOfManuallyChangedList = PublishProcessor.create<List<MessageListItemData>>()

    // When the conversation currently shown is removed, the provider resets to the invalid chat
    // and clears its list.
    init {
        disposables.add(
            imData.observableOnConversationRemove
                .filter { it.id == chatId.dbId }
                .subscribe({ clean() }, { error -> Log.e(TAG, "Conversation remove error", error) })
        )
    }

    val isChatRoom get() = chatId.type == ChatType.CHAT_ROOM
    val isGroupChat get() = extendedConversationData?.chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId

    // The size to request on a reload: the number of items shown other than date dividers, but
    // never less than one batch. This keeps what the user has already scrolled through, e.g. 30
    // shown gives 50 and 120 shown gives 120.
    private fun numberOfLoadedMessages(): Int {
        val howManyDisplayed: Int = list.count { it.msgType != DATE_DIVIDER_MSG_TYPE }
        return if (howManyDisplayed >= MESSAGE_BATCH_SIZE)
            howManyDisplayed else MESSAGE_BATCH_SIZE
    }

    // Only stores the text and wakes the reducer. FILTER_LIST_EVENT falls into its else branch,
    // where updateMessages with an empty list changes nothing, and the new filter is then applied
    // to the unchanged list.
    fun filterData(filter: String) {
        this.filter = filter
        sourceOfNewConversation.onNext(Pair(FILTER_LIST_EVENT, emptyList()))
    }

    fun refilter() {
        sourceOfNewConversation.onNext(Pair(FILTER_LIST_EVENT, emptyList()))
    }

    // chatId is reset first, so repository events that arrive afterwards no longer pass the
    // isMyChat and conversation-id filters.
    fun clean() {
        Log.d(TAG, "Clean")
        chatId = ChatId.invalidChatID
        clearSelection()
        cleanData()
    }

    private fun cleanData() {
        Log.d(TAG, "CleanData")
        sourceOfNewConversation.onNext(Pair(CLEAN_LIST, arrayListOf()))
    }

    fun isSip() = extendedConversationData?.isSipType() ?: false

    fun isCollab() = extendedConversationData?.isCollab() ?: false

    // When the chat id is the same, the call returns without doing anything, so new
    // extendedConversationData for the same chat is not stored.
    fun setChatData(chatId: ChatId, extendedConversationData: ExtendedConversationData) {
        Log.d(TAG, "Set Im Conversation: oldId: ${this.chatId}, new id: " + chatId.dbId)
        if (this.chatId != chatId) {
            this.chatId = chatId
            this.extendedConversationData = extendedConversationData
            clearSelection()
            reloadConversationMessages()
        }
    }

    // loading stays true until the reducer handles NEW_LIST_EVENT and calls onListLoaded.
    @SuppressLint("CheckResult")
    fun reloadConversationMessages() {
        loading.set(true)
        callback.onListLoading()
        sourceOfNewConversation.onNext(Pair(NEW_LIST_EVENT, emptyList()))
    }


    @SuppressLint("CheckResult")
    fun loadMoreMessages() {
        sourceOfLoadedMoreMessages.onNext(Pair(MORE_MESSAGES_EVENT, emptyList()))
    }

    private fun getMessagePosition(
        messageList: List<MessageListItemData>,
        messageId: Long
    ): Int {
        return messageList.indexOfFirst { messageId == it.id }
    }

    // Inserts the item at the position found by binary search, where -1 means after the last item.
    // An item that compares equal and has the same id is not inserted again, but the returned pair
    // still carries its position.
    private fun addMessageToTheList(
        messageList: MutableList<MessageListItemData>,
        message: MessageListItemData
    ): Pair<MessageListItemData, Int> {
        val (exists, position) = calculateMessagePosition(messageList, message)
        if (!exists) {
            if (position == -1) {
                messageList.add(message)
            } else {
                messageList.add(position, message)
            }
        }

        return Pair(message, position)
    }

    // The three list helpers are synchronized on this provider, so two of them never change the
    // list at the same time.
    @Synchronized
    private fun addMessagesToList(
        inputList: List<MessageListItemData>,
        outputList: MutableList<MessageListItemData>
    ): ArrayList<MessageListItemData> {
        val addedMessages = ArrayList<MessageListItemData>()
        val uniqueDateTimes = HashSet<Long>()

        // Deleted rows are only recorded, not shown. Their count keeps the paging offset in line
        // with the database rows.
        removedMessagesId.addAll(inputList
            .asSequence()
            .filter { message -> message.deleted }
            .map { message -> message.id }
            .toList())

        val messages = inputList
            .asSequence()
            .filterNot { message -> message.deleted }
            .filterNot { message -> message.isJoinedLeavedLocalMessage() }
            .toList()

        // Messages whose id is already in the list are skipped, so repeated events or overlapping
        // pages add nothing twice. Each new message with a time records its local midnight so that
        // a day divider can follow.
        messages
            .forEach {
                val existing = outputList.find { message -> message.id == it.id }
                if (existing == null) {
                    addMessageToTheList(outputList, it)
                    addedMessages.add(it)
                    if (it.time > 0) {
                        uniqueDateTimes.add(ImpsUtils.getLocalMidnightTime(it.time))
                    }
                }
            }

        // A divider is built for each collected midnight unless some item already has that value
        // as its id. Dividers are placed with the same sorted insert as messages.
        uniqueDateTimes
            .filter { getMessagePosition(outputList, it) == -1 }
            .map { MessageListItemData.buildDateDivider(it) }
            .forEach { addMessageToTheList(outputList, it) }

        return addedMessages
    }

    // Removes each item by id and drops it from the selection, publishing the new count. It then
    // tidies the dividers around the removed position.
    @Synchronized
    private fun removeMessagesFromList(
        inputList: List<MessageListItemData>,
        outputList: MutableList<MessageListItemData>
    ) {
        inputList.forEach {
            val indexToRemove = getMessagePosition(outputList, it.id)
            if (indexToRemove > 0) {
                outputList.removeAt(indexToRemove)
            }
            if (selectedIms.contains(it.id)) {
                selectedIms.remove(it.id)
                mSelectedMessageCountObservable.onNext(selectedIms.size)
            }
            //check if there are 2 date time dividers next to each other. if that happens remove only one
            checkDateTimeDividers(outputList, indexToRemove - 1)
        }
    }

    // Removes the divider at previousPosition when nothing or another divider follows it, which is
    // a day left with no messages. For example, in [day A, m1, day B, m2], removing m1 at index 1
    // leaves [day A, day B, m2], and the check at index 0 then removes day A.
    private fun checkDateTimeDividers(list: MutableList<MessageListItemData>, previousPosition: Int) {
        val nextPosition = previousPosition + 1
        if (list.getOrNull(previousPosition)?.msgType == DATE_DIVIDER_MSG_TYPE) {
            if (list.getOrNull(nextPosition) == null ||
                list.getOrNull(nextPosition)?.msgType == DATE_DIVIDER_MSG_TYPE
            ) {
                list.removeAt(previousPosition)
            }
        }
    }

    // Replaces matching items in place, keeping their position and selected flag. The replaced
    // item is attached to the new one as oldMessage.
    @Synchronized
    private fun updateMessages(
        inputList: List<MessageListItemData>,
        outputList: MutableList<MessageListItemData>
    ) {
        inputList
            .map { Pair(it, getMessagePosition(outputList, it.id)) }
            .filter { it.second > 0 }
            .map { Pair(it.first, it.second) }
            .forEach {
                val message = it.first
                val index = it.second
                val oldMessage = outputList.removeAt(index)
                message.oldMessage = oldMessage
                message.oldMessage?.let {
                    message.selected = it.selected
                }
                outputList.add(index, message)
            }
    }

    // If any item fails to convert, the whole batch becomes an empty list, which the add, remove
    // and update helpers then treat as no change.
    private fun dbListToUIList(oldLIst: List<InstantMessageData>): List<MessageListItemData> {
        var newList = emptyList<MessageListItemData>()
        try {
            newList = oldLIst.map { messageData -> MessageListItemData(messageData) }
        } catch (e: Exception) {
            Log.e(TAG, "Exception while parsing list:", e)
        }

        return newList
    }

    private fun roomDbListToUIList(oldLIst: List<Message>): List<MessageListItemData> {
        var newList = emptyList<MessageListItemData>()
        try {
            newList = oldLIst.map { messageData -> MessageListItemData(messageData) }
        } catch (e: Exception) {
            Log.e(TAG, "Exception while parsing list:", e)
        }

        return newList
    }
    // Only the first message is checked, so a batch is taken to belong to a single chat. An empty
    // batch never matches.
    private fun isMyChat(messages: List<Message>, id: ChatId): Boolean {
        return messages.isNotEmpty() && ChatId(messages[0].chatId, messages[0].chatType) == id
    }

    private val toChatAddedEvent = { messages: List<MessageListItemData> ->
        Pair(MESSAGES_ADDED_EVENT, messages)
    }
    private val toChatRoomRemovedEvent = { messages: List<MessageListItemData> ->
        Pair(MESSAGES_REMOVED_EVENT, messages)
    }
    private val toChatRoomUpdatedEvent = { messages: List<MessageListItemData> ->
        Pair(MESSAGES_UPDATED_EVENT, messages)
    }
    private val toChatRoomReadEvent = { messages: List<MessageListItemData> ->
        Pair(MESSAGES_UPDATED_EVENT, messages)
    }

    private val toChatRoomRoomReadEvent = { messages: List<MessageListItemData> ->
        Pair(MESSAGES_UPDATED_EVENT, messages)
    }

    // Each room repository stream is buffered, moved to imExecutorService, kept only for the
    // current chat and converted to UI items. The four per-message sources differ only in their
    // stream and event code, and read events are handled as updates.
    private fun sourceOfChatAddedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> {
        return imData.chatRepo.getOnMessagesAddedObservable()
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { isMyChat(it, chatId) }
            .map(::roomDbListToUIList)
            .map(toChatAddedEvent)
    }

    private fun sourceOfChatRoomRemovedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> {
        return imData.chatRepo.getOnMessagesRemovedObservable()
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { isMyChat(it, chatId) }
            .map(::roomDbListToUIList)
            .map(toChatRoomRemovedEvent)
    }

    private fun sourceOfChatRoomUpdatedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> {
        return imData.chatRepo.getOnMessagesUpdatedObservable()
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { isMyChat(it, chatId) }
            .map(::roomDbListToUIList)
            .map(toChatRoomUpdatedEvent)
    }

    private fun sourceOfChatRoomReadMessages(): Flowable<Pair<Int, List<MessageListItemData>>> {
        return imData.chatRepo.getOnMessagesReadObservable()
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { isMyChat(it, chatId) }
            .map(::roomDbListToUIList)
            .map(toChatRoomReadEvent)
    }

    // A room-read event carries no messages. The unread items already in the list are marked read
    // in place and passed on as an update.
    private fun sourceOfChatRoomRead(): Flowable<Pair<Int, List<MessageListItemData>>> {
        return imData.chatRepo.getOnRoomReadObservable()
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it[0].id == chatId.dbId }
            .map {
                // mark all unread items as read and pass on only those
                list.asSequence().filterNot { message -> message.isRead }.toList()
                    .onEach { message -> message.isRead = true }
            }
            .map(toChatRoomRoomReadEvent)
    }

    private val toAddedEvent = { messages: List<MessageListItemData> ->
        Pair(MESSAGES_ADDED_EVENT, messages)
    }

    // Streams from the older conversation store are ignored while a chat room is open. A batch is
    // matched to the current chat by the conversation id of its first message.
    private fun sourceOfAddedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> {
        return imData.observableOnListMessagesAdded
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == chatId.dbId }
            .map(::dbListToUIList)
            .map(toAddedEvent)
    }

    private val toRemovedEvent = { messages: List<MessageListItemData> ->
        Pair(MESSAGES_REMOVED_EVENT, messages)
    }

    private fun sourceOfRemovedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> {
        return imData.observableOnListMessagesRemoved
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == chatId.dbId }
            .map(::dbListToUIList)
            .map(toRemovedEvent)
    }

    private val toUpdatedEvent = { messages: List<MessageListItemData> ->
        Pair(MESSAGES_UPDATED_EVENT, messages)
    }

    private fun sourceOfUpdatedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> {
        return imData.observableOnListMessageUpdated
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == chatId.dbId }
            .map(::dbListToUIList)
            .map(toUpdatedEvent)
    }

    private val toReadEvent = { messages: List<MessageListItemData> ->
        Pair(MESSAGES_UPDATED_EVENT, messages)
    }

    private fun sourceOfReadMessages(): Flowable<Pair<Int, List<MessageListItemData>>> {
        return imData.observableOnMessagesRead
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == chatId.dbId }
            .map(::dbListToUIList)
            .map(toReadEvent)
    }

    // All sources are merged and handled on imExecutorService one pair at a time. The reducer
    // mutates the list and returns either the list itself or a filtered copy.
    fun source(): Flowable<List<MessageListItemData>> {
        return sourceOfNewConversation
            .mergeWith(sourceOfLoadedMoreMessages)
            .mergeWith(sourceOfAddedMessages())
            .mergeWith(sourceOfRemovedMessages())
            .mergeWith(sourceOfUpdatedMessages())
            .mergeWith(sourceOfReadMessages())
            .mergeWith(sourceOfChatAddedMessages())
            .mergeWith(sourceOfChatRoomRemovedMessages())
            .mergeWith(sourceOfChatRoomUpdatedMessages())
            .mergeWith(sourceOfChatRoomReadMessages())
            .mergeWith(sourceOfChatRoomRead())
            .observeOn(Schedulers.from(imExecutorService))
            .map {
                Log.d(TAG, "Event: " + it.first)
                when (it.first) {
                    NEW_LIST_EVENT -> {
                        // Reloads from offset 0 with at least the count already shown, then
                        // rebuilds the list from scratch. onListLoaded reports the fetched size,
                        // which includes rows flagged as deleted.
                        val items =
                            getNewListOfMessages(0, numberOfLoadedMessages())
                        loading.set(false)
                        callback.onListLoaded(items.size)
                        removedMessagesId.clear()
                        list.clear()
                        addMessagesToList(items, list)
                    }
                    MESSAGES_ADDED_EVENT -> {
                        addMessagesToList(it.second, list)
                    }
                    MESSAGES_REMOVED_EVENT -> {
                        removeMessagesFromList(it.second, list)
                    }
                    LIST_REPLACED_EVENT -> {
                        loading.set(false)
                        callback.onListLoaded(it.second.size)
                        removedMessagesId.clear()
                        list.clear()
                        addMessagesToList(it.second, list)
                    }
                    MESSAGES_UPDATED_EVENT -> {
                        updateMessages(it.second, list)
                    }
                    MORE_MESSAGES_EVENT -> {
                        // The next page starts after everything already fetched. An empty page
                        // adds the no-more-messages divider instead.
                        val messages = getNewListOfMessages(calculateOffset(), MESSAGE_BATCH_SIZE)
                        addMessagesToList(messages, list)
                    }
                    CLEAN_LIST -> {
                        // Clears the list and the removed ids but not the selection. clean() and
                        // setChatData clear the selection themselves.
                        list.clear()
                        removedMessagesId.clear()
                    }
                    else -> {
                        // FILTER_LIST_EVENT ends up here.
                        Log.d(TAG, "Else event: " + it.first)
                        updateMessages(it.second, list)
                    }
                }

                // The header is looked up by its fixed id, so it is inserted once per list,
                // including again after a reload or a clean.
                if (isGroupChat) {
                    if (list.find { it.id == NO_GCH_MESSAGE_ID } == null) {
                        addMessageToTheList(list, MessageListItemData.buildNoGroupChatHeader())
                    }
                }

                // A blank filter returns the shared list itself. Otherwise a new list keeps the
                // case-insensitive text matches and leaves out date dividers and fake footers.
                if (filter.isBlank()) list else {
                    // the item with id -1000 always stays in the filtered list
                    list.filter { messageListItem ->
                        (messageListItem.getMessage(mContext).contains(filter,true) && messageListItem.msgType != DATE_DIVIDER_MSG_TYPE &&
                                messageListItem.msgType != FAKE_FOOTER_MSG_TYPE) || (messageListItem.id == -1000L)
                    }
                }
            }
            .mergeWith(sourceOfManuallyChangedList)
    }

    // Blocks on the room repository query. Here it is only reached from the reducer on
    // imExecutorService.
    private fun getNewListOfMessages(
        offset: Int,
        numberOfLoadedMessages: Int
    ): List<MessageListItemData> {

        var messages = if (extendedConversationData?.chatRoom != null) {
            val list = imData.chatRepo
                .getNMessageWithOffsetForChat(chatId.dbId, offset, numberOfLoadedMessages, chatId.type)
                .blockingGet()
            roomDbListToUIList(list)
        } else {
            dbListToUIList(imData.getNMessageWithOffsetForConversation(chatId.dbId, offset, numberOfLoadedMessages))
        }

        // An empty result past the first page becomes a single no-more-messages divider. On the
        // first page the result just stays empty.
        if (messages.isEmpty()) {
            messages = if (offset > 0) {
                listOf(MessageListItemData.buildNoMoreMessagesDivider())
            } else {
                emptyList()
            }
        }

        return messages
    }

    // A binary search by compareTo that returns whether the same item is present and where to
    // insert. An empty list gives 0, and an item after the last gives -1, meaning append. For
    // example, with three items where the new one sorts between indexes 1 and 2, mid 1 moves low
    // to 2, mid 2 moves high to 1, and the loop ends returning high + 1 = 2.
    private fun calculateMessagePosition(
        messageList: List<MessageListItemData>,
        message: MessageListItemData
    ): Pair<Boolean, Int> {
        if (messageList.isEmpty()) return Pair(false, 0)
        if (message.compareTo(messageList[messageList.size - 1]) > 0) return Pair(false, -1)

        var low = 0
        var high = messageList.size - 1

        while (low <= high) {
            val currentPosition = (low + high) / 2
            val compare = message.compareTo(messageList[currentPosition])

            when {
                compare > 0 -> low = currentPosition + 1
                compare < 0 -> high = currentPosition - 1
                else -> return Pair(messageList[currentPosition].id == message.id, currentPosition)
            }
        }

        return Pair(false, high + 1)
    }

    // An unknown id does nothing. Otherwise the flag, the id set, the count and the emitted list
    // all change together.
    fun toggleSelection(id: Long) {
        list.find { it.id == id }?.apply {
            selected = !selected
            if (selected) {
                selectedIms.add(id)
            } else {
                selectedIms.remove(id)
            }
            mSelectedMessageCountObservable.onNext(selectedIms.size)
            sourceOfManuallyChangedList.onNext(list)
        }
    }

    // Only adds to the selection. Ids not loaded in the list are skipped, and items already
    // selected stay selected.
    fun setSelectedIms(ids: LongArray) {
        ids.forEach {
            list.find { message -> message.id == it }?.apply {
                selected = true
                selectedIms.addIfAbsent(id)
            }
        }
        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    fun isSelected(id: Long) = list.find { it.id == id }?.selected ?: false

    val selectedMessagesCount get() = selectedIms.size

    val selectedMessageCountObservable: Observable<Int>
        get() = mSelectedMessageCountObservable

    // Resets every item and the id set, then emits the list and a zero count even when nothing was
    // selected.
    fun clearSelection() {
        for (message in list) {
            message.selected = false
        }
        selectedIms.clear()
        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    @SuppressLint("CheckResult")
    fun setVisibleMessages(first: Int, last: Int) {
        // Runs on imExecutorService, so list positions are read as they are when the task
        // executes.
        imExecutorService.execute {
            if (list.size > 0 && chatId != ChatId.invalidChatID) {
                // When the last visible position reaches the end of the list, the whole
                // conversation or room is marked read. Otherwise only the items in first..last are
                // handled, after bounds checks.
                if (last >= list.size - 1) {
                    if (extendedConversationData?.chatRoom != null) {
                        imData.chatRepo.markReadChatRoom(chatId.dbId)
                    } else {
                        imData.markMessagesRead(chatId.dbId)
                    }
                } else if (first >= 0 && last >= 0 &&
                    list.size > first && list.size > last
                ) {
                    if (extendedConversationData?.chatRoom != null) {
                        // The room path sends only ids not yet read locally. It then reloads those
                        // rows and writes back the ones whose state is not READ.
                        val visibleIds = list.subList(first, last + 1)
                            .asSequence()
                            .filterNot { it.isRead }
                            .map { it.id }
                            .toList()

                        if (visibleIds.isNotEmpty()) {
                            disposables.add(
                                imData.chatRepo.getMessagesWithIds(visibleIds)
                                    .observeOn(Schedulers.from(imExecutorService))
                                    .subscribe({ messages ->
                                        imData.chatRepo.markRead(
                                            messages
                                                .asSequence()
                                                .filter { it.readState != MessageReadState.READ }
                                                .map {
                                                    it.readState = MessageReadState.READ
                                                    it
                                                }
                                                .toList()
                                        )
                                    }, { error -> Log.e(TAG, "Error marking messages read", error) })
                            )
                        }
                    } else {

                        // The conversation path also picks up file transfers still counted as
                        // unread. It fetches each of these rows, marks it read and writes them all
                        // in one batch.
                        val messageList = ArrayList<InstantMessageData>()
                        for (position in first..last) {
                            if (!list[position].isRead || list[position].isFileTransferUnread()) {
                                imData.getMessageById(list[position].id)?.let {
                                    it.markRead()
                                    messageList.add(it)
                                }
                            }
                        }
                        if (messageList.isNotEmpty()) {
                            imData.markMessagesRead(messageList)
                        }
                    }
                }
            }
        }
    }

    // The offset for the next page: loaded items other than date dividers, plus deleted rows
    // skipped earlier. For example, a first page of 50 rows with 2 deleted shows 48 messages, so
    // the offset is 48 + 2 = 50.
    private fun calculateOffset(): Int {
        return list
            .asSequence()
            .filter { it.msgType != DATE_DIVIDER_MSG_TYPE }
            .count()
            .plus(removedMessagesId.size)
    }

    // Accept and reject are sent on imExecutorService, while retry below calls chatApi on the
    // caller's thread.
    @SuppressLint("CheckResult")
    override fun accept(messageListItemData: MessageListItemData) {
        imExecutorService.execute {
            chatApi.acceptMessage(messageListItemData)
        }
    }

    @SuppressLint("CheckResult")
    override fun reject(messageListItemData: MessageListItemData) {
        imExecutorService.execute {
            chatApi.rejectMessage(messageListItemData)
        }
    }

    override fun retry(messageListItemData: MessageListItemData) {
        chatApi.retryTransfer(messageListItemData)
    }

    val isEmpty get() = list.isEmpty()

    fun hasTransferMessagesInSelection(): Boolean {
        return getSelectedUIMessages().any { message -> message.isTransfer() }
    }

    // The room path loads the selected rows on the io scheduler before deleting them. The other
    // path reads and removes the rows on the calling thread, and returns early when none are
    // found.
    fun deleteSelectedMessages() {
        if (extendedConversationData?.chatRoom != null) {
            disposables.add(Observable.fromCallable { getSelectedMessagesNew() }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ messages -> imData.chatRepo.deleteMessages(messages) },
                    { error -> Log.e(TAG, "Error deleting messages", error) }))
        } else {
            val messages = getSelectedMessages()
            if (messages.isEmpty()) {
                return
            }
            imData.removeBulkMessages(messages)
        }
    }

    // Ids no longer present in the store are left out.
    private fun getSelectedMessages(): List<InstantMessageData> {
        val messages = ArrayList<InstantMessageData>()
        for (id in selectedIms) {
            val message = imData.getMessageById(id)
            if (message != null) {
                messages.add(message)
            }
        }

        return messages
    }

    private fun getSelectedUIMessages(): List<MessageListItemData> {
        return list.filter { message -> selectedIms.contains(message.id) }
    }

    fun getSelectedFileTransferMessages() = getSelectedUIMessages().filter { message -> message.isTransfer() }

    private fun getSelectedNonFileTransferMessages(): List<MessageListItemData> {
        return getSelectedUIMessages().filter { message -> !message.isTransfer() }
    }

    // Blocks on the repository once for each selected id.
    private fun getSelectedMessagesNew(): List<Message> {
        val messages: MutableList<Message> = ArrayList()
        for (id in selectedIms) {
            imData.chatRepo.getMessageById(id).blockingGet()?.let {
                messages.add(it)
            }
        }

        return messages
    }

    // Joins the selected texts oldest first, one per line. The room path includes every selected
    // message and reports nothing skipped. The other path leaves out file transfers and sets
    // someWereSkipped when any were selected.
    fun getSelectedMessagesAsString(): GetSelectedMessagesAsStringResult {
        return if (extendedConversationData?.chatRoom != null) {
            val messages = getSelectedMessagesNew().sortedBy { it.creationTime }
            val selectedMessages = messages.joinToString(System.lineSeparator(), transform = { it.text })
            GetSelectedMessagesAsStringResult(selectedMessages, false)
        } else {
            val messages = getSelectedNonFileTransferMessages().sortedBy { it.time }
            val selectedMessages = messages.joinToString(System.lineSeparator(), transform = { it.getMessage(mContext) })
            val someTransfersWereSkipped = getSelectedFileTransferMessages().any()
            GetSelectedMessagesAsStringResult(selectedMessages, someTransfersWereSkipped)
        }
    }

    // The event codes are the first element of each pair handled in source().
    // DATE_DIVIDER_MSG_TYPE and FAKE_FOOTER_MSG_TYPE are compared with msgType, and
    // NO_GCH_MESSAGE_ID is the group header's id.
    companion object {
        const val NEW_LIST_EVENT = 0
        const val MESSAGES_ADDED_EVENT = 1
        const val MESSAGES_REMOVED_EVENT = 2
        private const val MESSAGES_UPDATED_EVENT = 3
        private const val MORE_MESSAGES_EVENT = 4
        private const val CLEAN_LIST = 5
        const val FILTER_LIST_EVENT = 6
        private const val LIST_REPLACED_EVENT = 7
        private const val TAG = "InstantMessageDataProvider"
        private const val MESSAGE_BATCH_SIZE = 50
        private const val DATE_DIVIDER_MSG_TYPE = 5
        private const val FAKE_FOOTER_MSG_TYPE = 3
        private const val NO_GCH_MESSAGE_ID = -1001L
    }
}
