// Stand-in for the SDK: conference (VCCS) data and events, as plain classes.
package com.rendator.sdk.pb;

public interface VccsConference {

	enum VideoLayout { SideBySide }

	class ParticipantStatus {
		public int participantNumber;
		public String sipUsername = "";
		public String displayName = "";
	}

	class OnVoiceActivityChanged {
		public int participantNumber;
		public boolean isTalking;
	}

	class XMPPAccountInfoEvent {
		public String domain = "";
		public String proxy = "";
		public int port;
		public String chatRoomJid = "";
		public String userName = "";
		public String password = "";
		public String displayName = "";

		public String getDomain() { return domain; }
		public String getProxy() { return proxy; }
		public int getPort() { return port; }
		public String getChatRoomJid() { return chatRoomJid; }
		public String getUserName() { return userName; }
		public String getPassword() { return password; }
		public String getDisplayName() { return displayName; }
	}
}
