/*
 * Receives multi-user-chat callbacks from the XMPP SDK. For most of them, it wraps the event, the
 * chat or account, and this handler into a task and runs it on chatRoomApi's imExecutorService, so
 * the real work is not done inside the callback itself. Each task gets this handler, whose
 * chatRoomApi field is internal, as its way back to the API. A few callbacks only log and dispatch
 * nothing: bookmarks received, local user left, invitation declined and participant chat state.
 * applyXmppData is a separate helper that rewrites one entry of a data-form field map and keeps no
 * state between calls.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import com.rendator.sdk.pb.nano.Xmpp

/**
 * Apart from chatRoomApi the handler holds no state, and every dispatched task receives this
 * handler as its first argument.
 */
class ChatRoomApiImplHandler(internal val chatRoomApi: ChatRoomApiImpl) : XmppMultiUserChatHandler {

    @Synchronized
    override fun onRoomBookmarksReceived(
        chat: XmppMultiUserChat,
        evt: XmppMultiUserChatEvents.RoomBookmarksReceivedEvent
    ) {
        Log.d("ChatRoomApi", "onRoomBookmarksReceived")
    }

    override fun onServiceAvailability(
        chat: XmppMultiUserChat,
        evt: XmppMultiUserChatEvents.ServiceAvailabilityEvent
    ) {
        // Unlike the other callbacks, the task is built inside the lambda, so its constructor runs
        // on the executor rather than on the thread that delivered the event.
        chatRoomApi.imExecutorService.execute { OnServiceAvailabilityTask(this, evt, chat).run() }
    }

    // Replaces any existing entry for the field with one holding the forced value, or the field's default
    fun applyXmppData(
        fields: MutableMap<String?, Xmpp.XmppDataFormField?>,
        field: XmppDataFormConf,
        forcedValue: String?
    ) {
        // Removal is keyed by field.name while the new entry below is stored under field.muc_name,
        // so when the two differ, both keys are touched.
        if (fields.containsKey(field.name)) {
            fields.remove(field.name)
        }
        val f = Xmpp.XmppDataFormField()
        f.type = field.type.value
        f.name = field.muc_name
        // The array always holds exactly one value: forcedValue whenever it is non-null, even if
        // it is empty, otherwise defaultValue. For example, forced "1" with default "0" gives
        // ["1"], and forced null gives ["0"].
        f.values = arrayOf<String?>(
            if (forcedValue != null) forcedValue else field.defaultValue
        )
        // The put overwrites any entry already stored under muc_name, so the map ends up with a
        // single entry for this field.
        fields[field.muc_name] = f
    }

    override fun onMultiUserChatConfigurationRequested(
        chat: XmppMultiUserChat,
        evt: XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent
    ) {
        chatRoomApi.imExecutorService.execute { ConfigurationRequestedRunnable(this, chat, evt).run() }
    }

    override fun onMultiUserChatRoomStateChanged(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent
    ) {
        val task: Runnable = ChatRoomApiHandlerRoomStateRunnable(this, msg, chat)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onRoomListRetrieved(
        account: XmppAccount,
        msg: XmppMultiUserChatEvents.RoomListRetrievedEvent
    ) {
        // This callback carries the account rather than a chat, so the task is built from the
        // XmppAccount.
        val task = OnRoomListRetrievedTask(this, msg, account)

        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onMultiUserChatReady(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.MultiUserChatReadyEvent
    ) {
        val task: Runnable = ChatRoomApiHandlerReadyRunnable(this, msg, chat)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onSendMessageSuccess(
        chat: XmppMultiUserChat?,
        evt: XmppMultiUserChatEvents.SendMessageSuccessEvent
    ) {
        // The nullable chat is not passed on, and the task works from the event alone; the failure
        // callback below does the same.
        val task: Runnable = OnSendMessageSuccessTask(this, evt)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onSendMessageFailure(
        chat: XmppMultiUserChat?,
        evt: XmppMultiUserChatEvents.SendMessageFailureEvent
    ) {
        val task: Runnable = OnSendMessageFailureTask(this, evt)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onMultiUserChatNewMessage(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.MultiUserChatNewMessageEvent
    ) {
        // The logged time joins whole seconds and the millisecond part, so timestamp 12 with
        // millisecond 345 logs 12345.
        Log.d(
            "ChatRoomApi", "onMultiUserChatNewMessage: message received: " + msg.messageId
                    + " time " + (msg.timestamp * 1000 + msg.millisecond)
        )
        val task: Runnable = NewMessageRunnable(this, msg, chat)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onMultiUserChatError(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.MultiUserChatErrorEvent
    ) {
        // The error is logged here and is then still handed to a task for handling.
        Log.e("ChatRoomApi", "On onMultiUserChatError " + msg.error)
        val myTask: Runnable = ChatRoomErrorRunnable(
            this, chat, msg
        )

        chatRoomApi.imExecutorService.execute(myTask)
    }

    override fun onMultiUserChatInvitationReceived(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent
    ) {
        val task: Runnable = InvitationReceivedRunnable(this, chat, msg)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onParticipantAdded(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.ParticipantAddedEvent
    ) {
        val task: Runnable = ParticipantAddedTask(this, msg, chat)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onParticipantRemoved(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.ParticipantRemovedEvent
    ) {
        val task: Runnable = ParticipantRemovedTask(this, msg, chat)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onParticipantUpdated(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.ParticipantUpdatedEvent
    ) {
        val task: Runnable = OnParticipantUpdatedTask(this, msg, chat)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onMultiUserChatListRequested(
        chat: XmppMultiUserChat,
        args: XmppMultiUserChatEvents.MultiUserChatListRequestedEvent
    ) {
        val task = ListRequestedRunnable(this, args, chat)

        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onLocalUserLeft(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.LocalUserLeftEvent
    ) {
        // This only logs, and leaving a room starts no task from this handler.
        Log.d("ChatRoomApi", "OnLocalUserLeft " + msg.reason)
    }

    override fun onMultiUserChatSubjectChanged(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent
    ) {
        val task: Runnable = SubjectChangedTask(this, msg, chat)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onMultiUserChatInvitationDeclined(
        chat: XmppMultiUserChat?,
        msg: XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent?
    ) {
        // Declined invitations are only logged and are not dispatched.
        Log.d("ChatRoomApi", "onMultiUserChatInvitationDeclined")
    }

    override fun onParticipantSelfUpdated(
        chat: XmppMultiUserChat,
        msg: XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent
    ) {
        // The ban, kick, removal and affiliation flags are logged before dispatching, so the log
        // shows the same state the task receives.
        Log.d(
            "ChatRoomApi",
            "onParticipantSelfUpdated Chat: " + chat.toString() + " IsBanned: " + msg.state.isBanned + " IsKicked: " + msg.state.isKicked + " IsRemoved: " + msg.state.isRemoved + " affiliation: " + msg.state.affiliation
        )
        val task: Runnable = ParticipantSelfUpdatedTask(this, msg, chat)
        chatRoomApi.imExecutorService.execute(task)
    }

    override fun onParticipantChatStateReceived(
        chat: XmppMultiUserChat?,
        msg: XmppMultiUserChatEvents.ParticipantChatStateEvent?
    ) {
        Log.d("ChatRoomApi", "onParticipantChatStateReceived")
    }
}
