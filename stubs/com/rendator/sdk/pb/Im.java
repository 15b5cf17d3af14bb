// Stand-in for the SDK: SIP instant message events, as plain classes.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public interface Im {

	class NameAddress {
		public String address = "";
		public String displayName = "";
	}

	/** Composing states: 1 idle, 2 composing. */
	class ImEvents {

		public static class IncomingInstantMessageEvent {
			public NameAddress from = new NameAddress();
			public String content = "";
			public String mimeType = "";
			public String messageType = "";
			public List<Account.SipHeader> nonStandardHeaders = new ArrayList<>();
		}

		public static class OutgoingInstantMessageSuccessEvent {
			public int signalingStatusCode;
			public String signalingResponseText = "";
		}

		public static class OutgoingInstantMessageFailureEvent {
			public int signalingStatusCode;
			public String signalingResponseText = "";
		}

		public static class IsComposingMessageEvent {
			public NameAddress from = new NameAddress();
			public int isComposingMessageState;
		}

		public static class IsComposingMessageSuccessEvent {
		}

		public static class IsComposingMessageFailureEvent {
			public int signalingStatusCode;
		}
	}
}
