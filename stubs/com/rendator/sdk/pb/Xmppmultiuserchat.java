// Stand-in for the SDK: XMPP chat room data and events, as plain classes.
package com.rendator.sdk.pb;

import com.rendator.sdk.XmppMultiUserChat;
import com.rendator.sdk.pb.nano.Xmpp;

import java.util.ArrayList;
import java.util.List;

/**
 * Affiliations: 0 none, 1 outcast, 2 member, 3 owner. Roles: 0 none, 1 visitor, 2 participant,
 * 3 moderator. List types for requestList: 2 members, 4 owners. Anonymous modes: 0 non-anonymous,
 * 1 semi-anonymous.
 */
public interface Xmppmultiuserchat {

	int ErrorType_NoError = 0;
	int ErrorType_PasswordRequired = 1;
	int ErrorType_UserBanned = 2;
	int ErrorType_RoomNotFound = 3;
	int ErrorType_CreationRestricted = 4;
	int ErrorType_ReservedNicknameRequired = 5;
	int ErrorType_NotAMember = 6;
	int ErrorType_NicknameConflict = 7;
	int ErrorType_MaximumUsersReached = 8;
	int ErrorType_OtherError = 9;

	class XmppMultiUserChatHistoryItem {
		public String from = "";
		public String plain = "";
		public long timestamp;
	}

	/** creation is "yyyyMMdd'T'HH:mm:ss" (UTC); empty once the room is gone. */
	class XmppMultiUserChatRoomState {
		public String name = "";
		public String description = "";
		public String subject = "";
		public String creation = "";
		public boolean isReady;
		public boolean isCreatedBySelf;
		public boolean isPersistent;
		public boolean isPublic;
		public boolean isOpen;
		public boolean isModerated;
		public int anonymousMode;
	}

	class XmppMultiUserChatParticipantState {
		public String jid = "";
		public String nickname = "";
		public int affiliation;
		public int role;
		public boolean isBanned;
		public boolean isKicked;
		public boolean isRemoved;
	}

	class XmppMultiUserChatConfigurationsListItem {
		public String jid = "";
		public String nickname = "";
		public int affiliation;
		public int role;
	}

	class XmppMultiUserChatEvents {

		public static class ServiceAvailabilityEvent {
			public boolean available;
			public String service = "";
		}

		public static class RoomBookmarksReceivedEvent {
		}

		public static class RoomListRetrievedEvent {
			public List<XmppMultiUserChat.RoomInfo> roomsList = new ArrayList<>();
		}

		public static class MultiUserChatReadyEvent {
			public String roomJid = "";
			public boolean isNewRoom;
		}

		public static class MultiUserChatRoomStateChangedEvent {
			public XmppMultiUserChatRoomState state = new XmppMultiUserChatRoomState();
		}

		public static class MultiUserChatConfigurationRequestedEvent {
			public Xmpp.XmppDataForm xmppDataForm = new Xmpp.XmppDataForm();
		}

		public static class SendMessageSuccessEvent {
			public int message;
			public String messageId = "";
		}

		public static class SendMessageFailureEvent {
			public int message;
		}

		public static class MultiUserChatNewMessageEvent {
			public String messageId = "";
			public String nickname = "";
			public String jid = "";
			public String plain = "";
			public String html = "";
			public long timestamp;
			public int millisecond;
		}

		public static class MultiUserChatErrorEvent {
			public int type;
			public String error = "";
		}

		public static class MultiUserChatInvitationReceivedEvent {
			public String room = "";
			public String jid = "";
			public String reason = "";
			public String password = "";
			public long timeStamp;
			public int millisecond;
		}

		public static class MultiUserChatInvitationDeclinedEvent {
			public String jid = "";
			public String reason = "";
		}

		public static class ParticipantAddedEvent {
			public String nickname = "";
			public XmppMultiUserChatParticipantState state = new XmppMultiUserChatParticipantState();
		}

		public static class ParticipantRemovedEvent {
			public String nickname = "";
			public String reason = "";
		}

		public static class ParticipantUpdatedEvent {
			public String nickname = "";
			public XmppMultiUserChatParticipantState state = new XmppMultiUserChatParticipantState();
		}

		public static class ParticipantSelfUpdatedEvent {
			public XmppMultiUserChatParticipantState state = new XmppMultiUserChatParticipantState();
		}

		public static class ParticipantChatStateEvent {
			public String nickname = "";
			public int state;
		}

		public static class MultiUserChatListRequestedEvent {
			public int xmppMultiUserChatListType;
			public List<XmppMultiUserChatConfigurationsListItem> configurationsListItemsList = new ArrayList<>();
		}

		public static class LocalUserLeftEvent {
			public String reason = "";
		}

		public static class MultiUserChatSubjectChangedEvent {
			public String nickname = "";
			public String subject = "";
		}
	}
}
