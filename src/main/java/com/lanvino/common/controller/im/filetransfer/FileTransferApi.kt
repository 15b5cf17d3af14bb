/*
 * Bridges the XMPP SDK's file-transfer callbacks and the app's IM message store. Sending creates
 * one SDK transfer with an item for each existing file and one stored message for each selected
 * file; an incoming transfer creates messages (and, if needed, a conversation) that wait for the
 * user. Each live transfer is kept as a FileTransferInfo in one of two in-memory lists, mapping
 * SDK item handles to MessageInfo snapshots that hold status, progress and the message's database
 * id. SDK progress and end events find items by handle, adjust the snapshot or the stored
 * InstantMessageData and write back through imData, while accept, reject, retry, repair and
 * account cleanup run on the supplied executor. destroy() clears the lists and disposes the Rx
 * subscriptions made at construction.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.os.Build

import com.lanvino.common.R
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingImage
import com.lanvino.common.controller.im.storiodb.entities.isWaitingForUserPrompt
import com.lanvino.common.controller.im.storiodb.entities.moveToFailToReceive
import com.lanvino.common.controller.im.storiodb.entities.moveToFailToSend
import com.lanvino.common.controller.im.storiodb.entities.moveToNotExists
import com.lanvino.common.controller.im.storiodb.entities.moveToRemoteCancel
import com.lanvino.common.controller.im.storiodb.entities.moveToSentStatus
import com.lanvino.common.controller.im.storiodb.entities.moveToUnknownError
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.mdm.IOFactory
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiFileTransfer
import com.rendator.sdk.XmppFileTransfer
import com.rendator.sdk.XmppFileTransferItem
import com.rendator.sdk.handler.XmppFileTransferHandler
import com.rendator.sdk.pb.Xmppfiletransfer

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.io.File
import java.util.Date
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * Registered as the SDK's XmppFileTransferHandler and as a settings owner observer; the public
 * executor runs the accept, reject, retry, cleanup and startup repair work.
 */
class FileTransferApi(private val context: Context,
                      private val settings: Settings,
                      val executor: Executor) : XmppFileTransferHandler, ISettingsOwnerObserver {

    companion object {
        const val TAG = "FileTransferApi"
    }

    /**
     * Mask used by getFileReadFlag, so that rewriting an incoming message's status in
     * onFileTransferItemEndedEvent keeps whatever the lowest status bit held.
     */
    private val FILE_READ_TAG = 1

    /**
     * Outgoing entries are removed only when allItemsFinished holds after an item-ended event;
     * retryTransfer adds a fresh entry for each retry.
     */
    private val outgoingTransfers = LinkedList<FileTransferInfo>()
    /**
     * Incoming entries are added in onNewFileTransferEvent and removed only by
     * onFileTransferEndedEvent, when the SDK reports that the whole transfer ended.
     */
    private val incomingTransfers = LinkedList<FileTransferInfo>()
    /**
     * Serialized, so onNext calls from concurrent progress callbacks reach subscribers one at a
     * time; the same activeProgresses map instance is emitted every time, so the subscriber reads
     * its contents as they are at that moment.
     */
    private val progressEvent: Subject<ConcurrentHashMap<Int, Int>> = PublishSubject.create<ConcurrentHashMap<Int, Int>>().toSerialized()
    /**
     * Item handle to the last reported percent below 100; an item leaves the map once it reports
     * 100, so only items still in flight remain.
     */
    private val activeProgresses = ConcurrentHashMap<Int, Int>()
    private val ioFactory: IOFactory = Factories.getIOFactory()
    private val disposables = CompositeDisposable()
    /**
     * Assigned at the end of init; exposed through getProgressDisposable and disposed in destroy
     * separately from disposables.
     */
    private val progressDisposable: Disposable

    /**
     * imData is the computed property declared near the end of the class, so it resolves
     * BriaGraph.imData at call time and does not depend on field initialisation order here.
     */
    init {
        // No transfers are tracked yet, so any message the store still lists as unfinished cannot
        // be resumed and is marked failed; the work is queued on the executor and may finish after
        // construction returns.
        fixUnfinishedFileTransfers()
        // Weak registration; onOwnerChanged runs the same repair again when the settings owner
        // changes.
        settings.attachWeakOwnerObserver(this)

        // When a conversation is deleted, its outgoing transfers are ended and its incoming ones
        // rejected; this handler does not remove their entries from the lists.
        disposables.add(
                imData.observableOnConversationRemove
                        .subscribe({ conversation ->
                            outgoingTransfers.filter { it.chatId == conversation.id }
                                    .forEach {
                                        it.fileTransfer.end()
                                    }
                            incomingTransfers.filter { it.chatId == conversation.id }
                                    .forEach {
                                        it.fileTransfer.reject()
                                    }
                        }, { CrashInDebug.with(TAG, it) })
        )

        // Incoming transfers from a party with no conversation yet are tracked with chatId -1;
        // when imData reports a new conversation, entries still at -1 whose remoteAddress equals
        // its remoteKey take over its id.
        disposables.add(
                imData.observableOnConversationAdded
                        .subscribe({ conversation ->
                            listOf(outgoingTransfers, incomingTransfers)
                                    .forEach {
                                        it.filter { transfer ->
                                            transfer.chatId == -1L && transfer.remoteAddress == conversation.remoteKey
                                        }
                                                .forEach { info -> info.chatId = conversation.id }
                                    }
                        }, { CrashInDebug.with(TAG, it) })
        )

        // Snapshots are built before their messages are stored, so they may lack the database id;
        // it is copied from each added message with the same externalId, and the item-ended and
        // update paths need it for getMessageById.
        disposables.add(
                imData.observableOnListMessagesAdded
                        .subscribe({ messages ->
                            messages.forEach { messageData ->
                                (outgoingTransfers + incomingTransfers).forEach { transferInfo ->
                                    transferInfo.messages
                                            .filter { messageInfo -> messageInfo.value.externalId == messageData.externalId }
                                            .forEach { it.value.id = messageData.id }
                                }
                            }
                        }, { CrashInDebug.with(TAG, it) })
        )

        // An empty map, which is what gets emitted after the last in-flight item reports 100,
        // produces no work.
        progressDisposable = progressEvent
                .filter { it.isNotEmpty() }
                .subscribe(
                        { table ->
                            val messagesToUpdate = mutableSetOf<MessageInfo>()

                            // For each handle, the first transfer in each list that holds it has
                            // its snapshot moved to in-progress, but only if it is in progress,
                            // waiting for a prompt or outgoing-pending. Example: map {7 -> 40}
                            // with a pending outgoing item 7 sets its progress to 40 and queues
                            // one write.
                            table.forEach { (taskId, progress) ->
                                listOf(incomingTransfers, outgoingTransfers).forEach { transferList ->
                                    transferList.find { it.messages.contains(taskId) }?.messages?.get(taskId)?.let { message ->
                                        Log.d(TAG, "message ${message.id} progress: ${message.progress}")

                                        if (message.status.isInProgress() || message.status.isWaitingForUserPrompt() || message.status.isOutgoingPending()) {
                                            message.status.let {
                                                it.moveToProgress()
                                                message.progress = progress
                                                messagesToUpdate.add(message)
                                            }
                                        }
                                    }
                                }
                            }
                            // One batched database write for every snapshot touched in this
                            // emission.
                            updateDbFromMessageInfos(messagesToUpdate)
                        },
                        { error -> Log.e(TAG, "Failed to update progress for item ${error?.message}") }
                )

    }

    /**
     * The settings owner changed, so messages the store lists as unfinished are marked failed
     * again.
     */
    override fun onOwnerChanged() {
        fixUnfinishedFileTransfers()
    }

    /**
     * Same as sendFilesAsSingleTransfer, except that each stored message's status carries 512
     * instead of 256.
     */
    fun sendImagesAsSingleTransfer(selectedFiles: Array<FileInfo.FilePath>, imConversationData: ImConversationData): Observable<Boolean?> {
        return sendFilesAsSingleTransferFull(selectedFiles, imConversationData, true)
    }


    fun sendFilesAsSingleTransfer(selectedFiles: Array<FileInfo.FilePath>, imConversationData: ImConversationData): Observable<Boolean?> {
        return sendFilesAsSingleTransferFull(selectedFiles, imConversationData, false)
    }

    /**
     * Cold Observable, so nothing is prepared or sent until it is subscribed, and the work runs on
     * the subscriber's scheduler. It emits true only when at least one file was selected and
     * start() was reached, and false when the conversation data or a registered XMPP account is
     * missing.
     */
    private fun sendFilesAsSingleTransferFull(selectedFiles: Array<FileInfo.FilePath>, imConversationData: ImConversationData? = null, areFilesImages: Boolean = false): Observable<Boolean?> {
        return Observable.fromCallable {
            val accountId = imConversationData?.accountId
            val remoteAddress = imConversationData?.let { BuddyKeyUtils.getImAdressFromNewBuddyKey(it.remoteKey) }
            val chatId = imConversationData?.id

            // Without a conversation, or with one lacking these fields, or without a registered
            // XMPP account, nothing is created and false is emitted.
            if (accountId == null || remoteAddress == null || chatId == null) return@fromCallable false

            // Null when the account is not registered, has no SDK account, or the SDK gives no
            // file-transfer API for it.
            val fileTransfer: XmppFileTransfer? = prepareFileTransfer(accountId, remoteAddress)

            if (fileTransfer == null) return@fromCallable false

            // Keyed by SDK item handle. A missing file still gets a stored message but no entry
            // here, so no SDK event ever updates that message.
            val messageToFileItemMap = hashMapOf<Int, MessageInfo>()
            val messagesToAdd = mutableListOf<InstantMessageData>()
            selectedFiles.forEach { selectedFile ->
                val fileItem: XmppFileTransferItem? = if (selectedFile.exists()) {
                    fileTransfer.newXmppFileTransferItem(selectedFile.file)
                } else {
                    null
                }

                val modtime = Date().time
                // Example: transfer handle 3 and item handle 9 give "ID3||9||" followed by a
                // random UUID; a missing file gets a bare UUID.
                val externalId = if (fileItem == null) {
                    UUID.randomUUID().toString()
                } else {
                    getFileTransferExternalId(fileTransfer.handle(), fileItem.handle()) ?: UUID.randomUUID().toString()
                }
                // The status is the type ORed with the missing-file value. For example, an
                // existing file sent as an image gives 512 or 0 = 512, and a missing plain file
                // gives 256 or 266 = 266.
                val fileNotExists = if (selectedFile.exists()) 0 else 266
                val type = if (areFilesImages) 512 else 256
                val msg = "File: ${selectedFile.name} Size: ${FileTransferUtils.readableFileSize(selectedFile.size)}"

                val message = InstantMessageData.InstantMessageDataBuilder()
                        .setMessage(msg)
                        .setConversationId(chatId)
                        .setFilePath(selectedFile.path)
                        .setTime(modtime)
                        .setModTime(modtime)
                        .setRemoteAddress(remoteAddress)
                        .setStatus(type or fileNotExists)
                        .setFileSize(selectedFile.size)
                        .setExternalId(externalId)
                        .createInstantMessageData()

                messagesToAdd.add(message)

                if (fileItem != null) {
                    messageToFileItemMap.put(fileItem.handle(), MessageInfo.fromMessage(message))
                }
            }

            // Registered before the messages are stored and before start(), so the listeners in
            // init and the SDK events that follow can find it.
            val transferInfo = FileTransferInfo(chatId,
                    accountId,
                    fileTransfer,
                    messageToFileItemMap,
                    remoteAddress = null)

            outgoingTransfers.add(transferInfo)

            // Stored before start(); the message-added listener then copies the database ids into
            // the snapshots in messageToFileItemMap.
            imData.addMessages(messagesToAdd)

            Log.trace(TAG)

            fileTransfer.start()
            // The result only tells whether any file was selected, not whether any of them
            // existed.
            return@fromCallable selectedFiles.isNotEmpty()
        }
    }

    /**
     * Looks the account up by user@domain and returns a new SDK transfer already addressed to
     * remoteAddress, or null at any missing or unregistered step.
     */
    private fun prepareFileTransfer(accountId: String, remoteAddress: String): XmppFileTransfer? {
        val xmppAccount = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(accountId, EAccountType.Xmpp))
        if (xmppAccount == null || xmppAccount.state != ERegistrationState.Registered) return null

        val account: XmppAccount = xmppAccount.sdkXmppAccount ?: return null

        return XmppApiFileTransfer.get(account)?.newXmppFileTransfer()?.apply {
            addParticipant(remoteAddress)
        }
    }

    /**
     * Types 1210 and 1200 each trigger one analytics call, but only type 1200 builds local state;
     * outgoing entries are registered by the send and retry methods themselves.
     */
    override fun onNewFileTransferEvent(transfer: XmppFileTransfer, msg: Xmppfiletransfer.XmppFileTransferEvents.NewFileTransferEvent) {
        Log.d(TAG, "onNewFileTransferEvent: ")

        if (msg.fileTransferType == 1210) {
            BIAnalytics.get().reportFireTransferSent()
        } else if (msg.fileTransferType == 1200) {
            BIAnalytics.get().reportFireTransferReceived()
        }

        if (msg.fileTransferType == 1200) { // Incoming
            val account = transfer.api.account
            // The account id is rebuilt as username@domain from the SDK account's settings to
            // match the USER_AT_DOMAIN filter; the lookup only guards that the account exists, and
            // its result is not used.
            val accountId = account.settings.username + "@" + account.settings.domain
             BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(accountId, EAccountType.Xmpp))
                ?: return Log.w(TAG, "Account not found: $accountId")

            // The raw remote address is normalised before it becomes part of the buddy key used to
            // find or create the conversation.
            val remoteAddress = ImpsUtils.getRemoteAddress(msg.remoteAddress)
            val remoteBuddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, remoteAddress)

            var conversationAlreadyExists = true
            var conversation = imData.getConversationByRemoteKeyAndType(remoteBuddyKey, ChatType.XMPP.typeId)

            // When no conversation matches, one is built and stored here, and its messages are
            // later stored with conversation id -1 together with the buddy key.
            if (conversation == null) {
                conversationAlreadyExists = false
                conversation = ImConversationData.ImConversationDataBuilder()
                        .setAccountId(accountId)
                        .setDisplayName(msg.remoteDisplayName)
                        .setModTime(Date().time)
                        .setRemoteKey(remoteBuddyKey)
                        .setType(ChatType.XMPP.typeId)
                        .setParticipants(remoteBuddyKey)
                        .createImConversationData()

                imData.addConversation(conversation)
            }

            val messageToFileItemMap = hashMapOf<Int, MessageInfo>()
            val messagesToAdd = mutableListOf<InstantMessageData>()
            // chatId can be -1 here; the conversation-added listener replaces it once imData
            // reports a conversation with a matching remote key.
            val transferInfo = FileTransferInfo(conversation?.id ?: -1L, conversation!!.accountId, transfer, messageToFileItemMap, remoteAddress = msg.remoteAddress)

            incomingTransfers.add(transferInfo)
            msg.fileItemsList.forEach {
                // The target path is the Files folder plus the remote name's last segment with a
                // lowercased extension; for example "C:\docs\Report.PDF" becomes Files/Report.pdf.
                // Name clashes are resolved only when the item is accepted, through getUniqueFile.
                var fileName = ioFactory.newFile(getFilesFolder(), fixUppercaseExtension(lastPathSegment(it.remotefileName)))

                val messageText = context.resources.getString(R.string.tFileNameSize, fileName.name, FileTransferUtils.readableFileSize(it.fileSizeBytes))

                // Every incoming item is stored with the fixed status 768, and nothing is accepted
                // until acceptMessage runs for it.
                val message = InstantMessageData.InstantMessageDataBuilder()
                        .setMessage(messageText)
                        .setConversationId(if (conversationAlreadyExists) conversation.id else -1L)
                        .setFilePath(fileName.path)
                        .setTime(Date().time)
                        .setModTime(Date().time)
                        .setRemoteAddress(conversation.remoteKey)
                        .setStatus(768)
                        .setFileSize(it.fileSizeBytes)
                        .setExternalId(getFileTransferExternalId(transfer.handle(), it.fileTransferItemHandle))
                        .createInstantMessageData()

                messageToFileItemMap.put(it.fileTransferItemHandle, MessageInfo.fromMessage(message))

                messagesToAdd.add(message)
            }

            // The overload with the buddy key is used only when the conversation was created in
            // this call, which matches the -1 conversation id set on its messages.
            if (conversationAlreadyExists) {
                imData.addMessages(messagesToAdd)
            } else {
                imData.addMessages(messagesToAdd, remoteBuddyKey)
            }
        }
    }

    /**
     * Drops the incoming entry of the ended transfer; outgoing entries are dropped item by item in
     * onFileTransferItemEndedEvent instead. It shares this instance's monitor with
     * onFileTransferItemEndedEvent.
     */
    @Synchronized
    override fun onFileTransferEndedEvent(xmppFileTransfer: XmppFileTransfer, msg: Xmppfiletransfer.XmppFileTransferEvents.FileTransferEndedEvent) {
        Log.d(TAG, "onFileTransferEndedEvent: ${xmppFileTransfer.handle()} Reason: ${msg.endReason}")

        val transfersToRemove = mutableListOf<FileTransferInfo>()
        // Matches are collected into transfersToRemove and then removed; the helper list is
        // cleared so it is empty for the next source list.
        listOf(incomingTransfers).forEach {
            it.filter { it.fileTransfer.handle() == xmppFileTransfer.handle() }.forEach { transfersToRemove.add(it) }
            transfersToRemove.forEach { transferInfo ->
                it.remove(transferInfo)
            }
            transfersToRemove.clear()
        }
    }

    /**
     * Maps the SDK end reason for one item onto its stored message. Outgoing items use the
     * entity's moveTo helpers, and incoming items get fixed status numbers with progress 100 or 0,
     * keeping the file-read bit. Either way the snapshot's status is then refreshed from the
     * stored message, so allItemsFinished and the accept and reject checks see the new state.
     */
    @Synchronized
    override fun onFileTransferItemEndedEvent(xmppFileTransfer: XmppFileTransfer, msg: Xmppfiletransfer.XmppFileTransferEvents.FileTransferItemEndedEvent) {
        Log.d(TAG, "onFileTransferItemEndedEvent: ${msg.fileTransferItemHandle} Reason: ${msg.endReason}")

        // Nothing happens if the transfer, the item handle or the snapshot's database id is
        // unknown, for example when the message-added listener never filled in the id.
        outgoingTransfers.find { it.fileTransfer.handle() == xmppFileTransfer.handle() }?.let { transferInfo ->
            transferInfo.messages[msg.fileTransferItemHandle]?.id?.let { messageId ->
                imData.getMessageById(messageId)?.let { message ->
                    when (msg.endReason) {
                        // Expected cases
                        1300 -> {
                            Log.d(TAG, "Completed [${msg.fileTransferItemHandle}]")
                            message.moveToSentStatus()
                        }

                        1310 -> {
                            Log.d(TAG, "Interrupted [${msg.fileTransferItemHandle}]")
                            message.moveToFailToSend()
                        }

                        // Cancellations
                        1330 -> {
                            Log.d(TAG, "Local Cancel [${msg.fileTransferItemHandle}]")
                            message.moveToFailToSend()
                        }

                        1340 -> {
                            Log.d(TAG, "Remote Cancel [${msg.fileTransferItemHandle}]")
                            message.moveToRemoteCancel()
                        }

                        // Problems with transfer
                        1350 -> {
                            Log.d(TAG, "Bad File [${msg.fileTransferItemHandle}]")
                            message.moveToNotExists()
                        }

                        1320 -> {
                            Log.d(TAG, "Failed [${msg.fileTransferItemHandle}]")
                            message.moveToFailToSend()
                        }

                        1399 -> {
                            Log.d(TAG, "Unknown [${msg.fileTransferItemHandle}]")
                            message.moveToUnknownError()
                        }

                        // The only outgoing reason handled without a log line.
                        1360 -> message.moveToFailToSend()
                    }
                    // The outgoing entry is removed once allItemsFinished holds for its refreshed
                    // snapshots; the message is still written after the removal.
                    transferInfo.messages[msg.fileTransferItemHandle]?.status = MessageStatus.fromStatusId(message.status)
                    if (transferInfo.allItemsFinished()) {
                        outgoingTransfers.remove(transferInfo)
                        Log.d(TAG, "OutgoingTransfers removed ${msg.fileTransferItemHandle}")
                    }

                    imData.updateMessage(message)
                }
            }
        }

        incomingTransfers.find { it.fileTransfer.handle() == xmppFileTransfer.handle() }?.let { transferInfo ->
            transferInfo.messages[msg.fileTransferItemHandle]?.id?.let { messageId ->
                imData.getMessageById(messageId)?.let { message ->
                    when (msg.endReason) {
                        // Expected cases
                        1300 -> {
                            // Example: a completed item whose status had bit 1 set becomes 774 or
                            // 1 = 775; without that bit it becomes 774.
                            Log.d(TAG, "Completed")
                            message.fileTransferState = 100
                            message.status = 774 or message.getFileReadFlag()
                        }

                        1310 -> {
                            Log.d(TAG, "Interrupted")
                            message.fileTransferState = 0
                            message.status = 772 or message.getFileReadFlag()
                        }

                        // Cancellations
                        1330 -> {
                            Log.d(TAG, "Local Cancel")
                            message.fileTransferState = 0
                            message.status = 778 or message.getFileReadFlag()
                        }

                        1340 -> {
                            Log.d(TAG, "Remote Cancel")
                            message.fileTransferState = 0
                            message.status = 780 or message.getFileReadFlag()
                        }

                        // Problems with transfer
                        1350 -> {
                            Log.d(TAG, "Bad File for incomming file ??")
                            message.fileTransferState = 0
                            message.status = 772 or message.getFileReadFlag()
                        }

                        1320 -> {
                            Log.d(TAG, "Failed")
                            message.fileTransferState = 0
                            message.status = 772 or message.getFileReadFlag()
                        }

                        1360 -> {
                            Log.d(TAG, "Bad Connection")
                            message.fileTransferState = 0
                            message.status = 772 or message.getFileReadFlag()
                        }

                        1399 -> {
                            Log.d(TAG, "Unknown")
                            message.fileTransferState = 0
                            message.status = 782 or message.getFileReadFlag()
                        }
                    }
                    // Incoming entries are not removed here; onFileTransferEndedEvent drops them
                    // when the whole transfer ends.
                    transferInfo.messages[msg.fileTransferItemHandle]?.status = MessageStatus.fromStatusId(message.status)
                    imData.updateMessage(message)
                }
            }
        }
    }

    /**
     * Lets a caller dispose the progress subscription early; destroy() disposes it as well.
     */
    fun getProgressDisposable(): Disposable {
        return progressDisposable
    }
    /**
     * Only percents below 100 stay in activeProgresses, and the whole map is emitted either way.
     * Example: with {3 -> 50, 4 -> 20}, item 3 reporting 100 emits {4 -> 20}, so item 3 gets no
     * further progress write.
     */
    override fun onFileTransferItemProgressEvent(xmppFileTransfer: XmppFileTransfer, msg: Xmppfiletransfer.XmppFileTransferEvents.FileTransferItemProgressEvent) {
        Log.d(TAG, "onFileTransferItemProgressEvent: ${msg.fileTransferItemHandle} percent: ${msg.percent}")

        if (msg.percent < 100) {
            activeProgresses[msg.fileTransferItemHandle] = msg.percent
        } else {
            activeProgresses.remove(msg.fileTransferItemHandle)
        }
        progressEvent.onNext(activeProgresses)
    }

    override fun onErrorEvent(xmppFileTransfer: XmppFileTransfer, msg: Xmppfiletransfer.XmppFileTransferEvents.ErrorEvent) {
        Log.d(TAG, "onErrorEvent: ${msg.errorText} Handle: ${xmppFileTransfer.handle()}")
    }

    /**
     * Returns before touching the SDK when the Images or Files folder cannot be created.
     * Otherwise, on the executor, each item whose externalId matches is accepted into a path that
     * does not clash, and each incoming transfer is accepted once none of its items still waits
     * for a prompt.
     */
    @Synchronized
    fun acceptMessage(message: MessageListItemData) {
        if (!prepareFileTransferStorage()) {
            return Log.e("FileTransferApi", "acceptMessage: storage permisson not accepted")
        }
        Log.d("FileTransferApi", "acceptMessage")

        val messagesToUpdate = mutableSetOf<MessageInfo>()
        executor.execute {
            incomingTransfers.forEach { transferInfo ->
                transferInfo.messages
                        .filter { it.value.externalId == message.externalId }
                        .forEach {
                            val fileItem = transferInfo.fileTransfer.getXmppFileTransferItem(it.key)
                            // An item whose message has no file path is skipped and stays waiting.
                            val filePath = message.filePath?.let { filePath ->
                                getUniqueFile(filePath)
                            } ?: return@forEach

                            // The unique path is stored in the snapshot as well, so the message
                            // points at the file that is actually written, for example
                            // Files/a(1).txt when a.txt already exists.
                            fileItem.acceptItem(filePath)
                            it.value.let { messageInfo ->
                                if (message.isWaitingForUserPrompt()) {
                                    messageInfo.status.setFlag(MessageFlag.INCOMING_FT_RECEIVING)
                                    Log.d(TAG, "update message; ")
                                    messageInfo.filePath = filePath.path
                                    messagesToUpdate.add(messageInfo)
                                    // Other items of the same transfer that still wait are flagged
                                    // with the show-info prompt flag and written in the same
                                    // batch.
                                    messagesToUpdate.addAll(updateInfoOnMessages(transferInfo.messages.values))
                                }
                            }
                        }

                // Checked for every incoming transfer, not only the matching one; accept() runs
                // only when no item waits for a prompt and at least one item is an incoming file.
                if (shouldAcceptFileTransfer(transferInfo)) {
                    transferInfo.fileTransfer.accept()
                }
            }
            updateDbFromMessageInfos(messagesToUpdate)
        }
    }

    /**
     * Applies to both directions, matched by externalId. While any item still waits, the item is
     * rejected and the transfer is then rejected if every item is rejected, or accepted if
     * shouldAcceptFileTransfer holds. Items in progress are cancelled, and pending outgoing items
     * are flagged as locally cancelled, with the transfer ended once no pending item remains.
     */
    @Synchronized
    fun rejectMessage(message: MessageListItemData) {
        executor.execute {
            Log.d("FileTransferApi", "rejectMessage")

            val messagesToUpdate = mutableSetOf<MessageInfo>()
            listOf(incomingTransfers, outgoingTransfers).flatten().forEach { transferInfo ->
                transferInfo.messages
                        .filter { it.value.externalId == message.externalId }
                        .forEach {
                            val fileItem = transferInfo.fileTransfer.getXmppFileTransferItem(it.key)
                            val messageInfo = it.value

                            messagesToUpdate.add(messageInfo)
                            if (transferNotStarted(transferInfo)) {
                                fileItem.rejectItem()
                                messageInfo.status.setFlag(MessageFlag.INCOMING_FT_REJECTED)
                                messageInfo.progress = 0
                                messagesToUpdate.addAll(updateInfoOnMessages(transferInfo.messages.values))
                                if (shouldRejectFileTransfer(transferInfo)) {
                                    transferInfo.fileTransfer.reject()
                                } else if (shouldAcceptFileTransfer(transferInfo)) {
                                    transferInfo.fileTransfer.accept()
                                }
                            } else if (messageInfo.status.isInProgress()) {
                                // No flag is set here; the stored status changes only when the
                                // SDK's item-ended event arrives.
                                fileItem.cancelItem(null, 0)
                            } else if (messageInfo.status.isOutgoingPending()) {
                                messageInfo.status.setFlag(MessageFlag.OUT_FT_LOCAL_CANCEL)
                                messageInfo.progress = 0
                                fileItem.cancelItem(null, 0)
                                if (transferInfo.messages.filter { it.value.status.isOutgoingPending() }.isEmpty()) {
                                    transferInfo.fileTransfer.end()
                                }
                            }
                        }
            }

            updateDbFromMessageInfos(messagesToUpdate)
        }
    }

    /**
     * Writes snapshots back in one batch by copying status, progress and, if set, the file path
     * onto the stored message; snapshots without an id, messages not found and deleted messages
     * are skipped.
     */
    private fun updateDbFromMessageInfos(updatedInfos: Set<MessageInfo>) {
        val messagesToUpdate = mutableListOf<InstantMessageData>()
        for (messageInfo in updatedInfos) {
            val message = messageInfo.id?.let { imData.getMessageById(it) }
            message?.takeIf { !message.deleted }
                    ?.apply {
                        status = messageInfo.status.intValue
                        fileTransferState = messageInfo.progress
                        messageInfo.filePath?.let { this.filePath = it }
                        messagesToUpdate.add(this)
                    }
        }
        imData.updateMessages(messagesToUpdate)
    }

    /**
     * Returns only the items it flagged, so callers can add them to their own update set.
     */
    private fun updateInfoOnMessages(messages: MutableCollection<MessageInfo>): List<MessageInfo> {
        val messagesToUpdate = mutableListOf<MessageInfo>()
        messages.filter { it.status.isWaitingForUserPrompt() }
                .forEach {
                    it.status.setFlag(MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO)
                    messagesToUpdate.add(it)
                }
        return messagesToUpdate
    }

    /**
     * On the executor, each message the store lists as unfinished is marked failed to receive or
     * failed to send by its direction and written back one at a time.
     */
    fun fixUnfinishedFileTransfers() {
        executor.execute {
            imData.unfinishedFileTransfers.filterNotNull().forEach { message ->
                if (message.isIncomingFT) {
                    message.moveToFailToReceive()
                } else {
                    message.moveToFailToSend()
                }
                imData.updateMessage(message)
            }
        }
    }

    /**
     * Returns the first snapshot with that externalId, searching incoming entries before outgoing
     * ones, or null.
     */
    private fun getMessageFromTransfers(externalId: String): MessageInfo? {
        listOf(incomingTransfers, outgoingTransfers).forEach {
            it.forEach { transferInfo ->
                transferInfo.messages.values.find { externalId == it.externalId }?.let {
                    return it
                }
            }
        }
        return null
    }

    /**
     * False as soon as any item waits for a prompt; otherwise true only if some item is incoming,
     * so an empty transfer gives false.
     */
    private fun shouldAcceptFileTransfer(transfer: FileTransferInfo): Boolean {
        var hasIncoming = false
        for (message in transfer.messages) {
            if (message.value.status.isWaitingForUserPrompt()) {
                return false
            }
            if (message.value.status.isIncomingFT()) {
                hasIncoming = true
            }
        }
        return hasIncoming
    }

    /**
     * True when any item still waits for a prompt; an empty transfer gives false.
     */
    private fun transferNotStarted(transfer: FileTransferInfo): Boolean {
        for (message in transfer.messages) {
            if (message.value.status.isWaitingForUserPrompt()) {
                return true
            }
        }
        return false
    }

    /**
     * True only when every item is rejected; a transfer with no items gives true.
     */
    private fun shouldRejectFileTransfer(transfer: FileTransferInfo): Boolean {
        for (message in transfer.messages) {
            if (!message.value.status.isRejected()) {
                return false
            }
        }
        return true
    }

    /**
     * Appends a counter before the extension until a free name is found, for example a.txt, then
     * a(1).txt, then a(2).txt; a name without an extension gets the counter at the end. Each
     * candidate is built from the original name, so suffixes do not pile up.
     */
    private fun getUniqueFile(filename: String): File {
        var file = ioFactory.newFile(filename)

        val original = file
        var counter = 1
        while (file.exists()) {
            file = ioFactory.newFile(original.parent, if (original.extension.isEmpty()) "${original.nameWithoutExtension}($counter)" else "${original.nameWithoutExtension}($counter).${original.extension}")
            counter++
        }

        return file
    }

    /**
     * The random part keeps ids distinct even when SDK handles are reused; if either handle is
     * null, a plain UUID is returned.
     */
    private fun getFileTransferExternalId(transferHandle: Int?, transferItemHandle: Int?): String {
        return if (transferHandle == null || transferItemHandle == null) {
            UUID.randomUUID().toString()
        } else {
            "ID$transferHandle||$transferItemHandle||${UUID.randomUUID()}"
        }
    }

    private fun getImagesFolder(): String {
        return RecordingUtils.getRecordingFolder(context) + File.separatorChar + "Images"
    }

    private fun getFilesFolder(): String {
        return RecordingUtils.getRecordingFolder(context) + File.separatorChar + "Files"
    }


    /**
     * A false result stops acceptMessage before any item is accepted.
     */
    private fun prepareFileTransferStorage(): Boolean{
        val result = createImageAndFileTransferFolders()
        if (!result) {
            Log.e(TAG, "External storage is not available, File Transfer should be disabled")
        }
        return result
    }


    /**
     * mkdir does not create parents, so the recording folder is created first, then Images and
     * Files beneath it. An existing directory counts as success, and a failed mkdir or any
     * exception returns false.
     */
    private fun createImageAndFileTransferFolders(): Boolean {
        if( !RecordingUtils.createRecordingFolder(context) ) return false

        val imagesFile = ioFactory.newFile(getImagesFolder())
        try {
            if (!imagesFile.isDirectory) {
                Log.d(TAG, "Creating folder: " + imagesFile.path)
                if (!imagesFile.mkdir()) {
                    return false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to create folder: " + imagesFile.path)
            return false
        }

        val filesFile = ioFactory.newFile(getFilesFolder())
        try {
            if (!filesFile.isDirectory) {
                Log.d(TAG, "Creating folder: " + filesFile.path)
                return filesFile.mkdir()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to create folder: " + filesFile.path)
            return false
        }
        return true
    }

    /**
     * Clears the tracking lists and disposes both subscriptions; SDK transfers still in flight are
     * not ended or rejected here.
     */
    fun destroy() {
        incomingTransfers.clear()
        outgoingTransfers.clear()
        progressDisposable.dispose()
        disposables.dispose()
    }

    /**
     * Computed on each access, which is why init can use it even though it is declared here.
     */
    private val imData: ImData get() = BriaGraph.imData

    /**
     * Keeps only the lowest status bit: status 769 gives 1, and 768 gives 0.
     */
    fun InstantMessageData.getFileReadFlag(): Int = status and FILE_READ_TAG

    /**
     * For every tracked transfer of the account, marks each item's stored message as failed
     * (receive or send, by list) and cancels the SDK item; the list entries stay. Items whose
     * snapshot has no database id are neither updated nor cancelled.
     */
    fun clearCacheForAccount(account: Account) {
        val accountId = account.getUserAtDomain()

        executor.execute {
            val messagesToUpdate = mutableListOf<InstantMessageData>()
            incomingTransfers.filter { it.accountId == accountId }
                    .forEach { fileTransferInfo ->
                        fileTransferInfo.messages.forEach { (taskHandle, messageInfo) ->
                            messageInfo.id?.let {
                                imData.getMessageById(it)?.let { message ->
                                    message.moveToFailToReceive()
                                    messagesToUpdate.add(message)
                                }
                                fileTransferInfo.fileTransfer.getXmppFileTransferItem(taskHandle).cancelItem(null, 0)
                            }

                        }
                    }

            outgoingTransfers.filter { it.accountId == accountId }
                    .forEach { fileTransferInfo ->
                        fileTransferInfo.messages.forEach { (taskHandle, messageInfo) ->
                            messageInfo.id?.let {
                                imData.getMessageById(it)?.let { message ->
                                    message.moveToFailToSend()
                                    messagesToUpdate.add(message)
                                }
                                fileTransferInfo.fileTransfer.getXmppFileTransferItem(taskHandle).cancelItem(null, 0)
                            }
                        }
                    }
            imData.updateMessages(messagesToUpdate)
        }
    }


    /**
     * Strips both separator styles, for example "dir\sub/a.txt" gives "a.txt".
     */
    private fun lastPathSegment(filename: String): String {
        return filename.substringAfterLast('/').substringAfterLast('\\')
    }

    /**
     * Lowercases only the text after the last dot, so "Report.PDF" becomes "Report.pdf"; a name
     * with no dot, or ending in a dot, is returned unchanged.
     */
    private fun fixUppercaseExtension(filename: String): String {
        val extension = filename.substringAfterLast('.', "")
        if (extension.length > 0) {
            return "${filename.substringBeforeLast(".")}.${extension.toLowerCase()}"
        } else {
            return filename
        }
    }

    /**
     * Loads the stored message on the executor and sends its file again as a new single-item
     * transfer.
     */
    fun retryTransfer(message: MessageListItemData) {
        executor.execute {
            imData.getMessageById(message.id)
                    ?.let { retryTransfer(it) }
        }
    }

    /**
     * Returns without changes when the conversation, its address or a registered account is
     * missing. Only a plain file path yields an SDK item registered under its handle.
     */
    private fun retryTransfer(message: InstantMessageData) {
        val conversation = imData.getConversationById(message.conversationId)
        val messageToFileItemMap = hashMapOf<Int, MessageInfo>()

        conversation
                ?.run { BuddyKeyUtils.getImAdressFromNewBuddyKey(remoteKey) }
                ?.let { remoteAddress ->
                    val fileTransfer = prepareFileTransfer(conversation.accountId, remoteAddress)

                    if (fileTransfer == null) return

                    var fileItem: XmppFileTransferItem? = null
                    val fileInfo = FileTransferUtils.getFileInfoFromFilePath(message.filePath)

                    if (fileInfo is FileInfo.ContentUri) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val descriptor: AssetFileDescriptor? = BriaGraph.contentResolver.openAssetFile(fileInfo.uri!!, "r", null)

                            Log.d(TAG, "${descriptor?.fileDescriptor} ${descriptor?.startOffset}")
                            descriptor?.close()
                        }
                    } else if (fileInfo is FileInfo.FilePath) {
                        fileItem = fileTransfer.newXmppFileTransferItem(fileInfo.file)
                    }

                    // Resets the status the same way as sendFilesAsSingleTransferFull: 512 for an
                    // outgoing image, otherwise 256, ORed with 266 when the file no longer exists.
                    message.status = (if (message.isOutgoingImage()) 512 else 256) or (if (fileInfo.exists()) 0 else 266)
                    imData.updateMessage(message)

                    if (fileItem != null) {
                        messageToFileItemMap.put(fileItem.handle(), MessageInfo.fromMessage(message))
                    }
                    // The retry gets its own entry, separate from any earlier one for the same
                    // message, and the new transfer is started right after.
                    outgoingTransfers.add(FileTransferInfo(conversation.id, conversation.accountId, fileTransfer, messageToFileItemMap));
                    fileTransfer.start();
                }
    }

}
