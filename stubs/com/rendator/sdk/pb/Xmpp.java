// Stand-in for the SDK: XMPP account settings, events and private storage data, as plain classes.
package com.rendator.sdk.pb;

public interface Xmpp {

	/**
	 * Account status codes: 1 connected, 2 failure, 3 disconnected, 4 connecting, 5 disconnecting.
	 * Error codes: 1 none, 5 unknown host, 16 failed to authenticate.
	 */
	class XmppAccountSettings {
		public String username = "";
		public String domain = "";
		public String password = "";
		public String resource = "";
		public String proxy = "";
		public int port;
		public int priority;
	}

	class XmppAccountEvents {

		public static class XmppAccountStatusChangedEvent {
			public int accountStatus;
			public int errorStatusCode;
			public String errorText = "";
		}

		public static class XmppErrorEvent {
			public String errorText = "";
		}

		public static class XmppLicensingErrorEvent {
		}
	}

	class XmppStorageData {
		public String name = "";
		public String value = "";
	}
}
