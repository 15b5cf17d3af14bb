// Stand-in for the SDK: callbacks of XMPP chat rooms.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppMultiUserChat;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

public interface XmppMultiUserChatHandler {

	void onServiceAvailability(XmppMultiUserChat chat, XmppMultiUserChatEvents.ServiceAvailabilityEvent event);

	void onRoomBookmarksReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.RoomBookmarksReceivedEvent event);

	void onRoomListRetrieved(XmppAccount account, XmppMultiUserChatEvents.RoomListRetrievedEvent event);

	void onMultiUserChatReady(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatReadyEvent event);

	void onMultiUserChatRoomStateChanged(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent event);

	void onMultiUserChatConfigurationRequested(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent event);

	void onSendMessageSuccess(XmppMultiUserChat chat, XmppMultiUserChatEvents.SendMessageSuccessEvent event);

	void onSendMessageFailure(XmppMultiUserChat chat, XmppMultiUserChatEvents.SendMessageFailureEvent event);

	void onMultiUserChatNewMessage(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatNewMessageEvent event);

	void onMultiUserChatError(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatErrorEvent event);

	void onMultiUserChatInvitationReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent event);

	void onMultiUserChatInvitationDeclined(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent event);

	void onParticipantAdded(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantAddedEvent event);

	void onParticipantRemoved(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantRemovedEvent event);

	void onParticipantUpdated(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantUpdatedEvent event);

	void onParticipantSelfUpdated(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent event);

	void onParticipantChatStateReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.ParticipantChatStateEvent event);

	void onMultiUserChatListRequested(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatListRequestedEvent event);

	void onLocalUserLeft(XmppMultiUserChat chat, XmppMultiUserChatEvents.LocalUserLeftEvent event);

	void onMultiUserChatSubjectChanged(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent event);
}
