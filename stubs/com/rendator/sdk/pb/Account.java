// Stand-in for the SDK: SIP account data, as plain classes.
package com.rendator.sdk.pb;

public interface Account {

	class SipAccountSettings {
		public String username = "";
		public String domain = "";
		public String password = "";
		public String displayName = "";
	}

	class SipHeader {
		public String header = "";
		public String value = "";
	}

	class AccountEvents {

		/** accountStatus: one of SipAccount.STATUS_*; signalingStatusCode: the SIP response code. */
		public static class AccountStatusChangedEvent {
			public int accountStatus;
			public int signalingStatusCode;
			public String signalingResponseText = "";
		}
	}
}
