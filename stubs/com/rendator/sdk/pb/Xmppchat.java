// Stand-in for the SDK: XMPP one-to-one chat events, as plain classes.
package com.rendator.sdk.pb;

public interface Xmppchat {

	/** Composing states: 1 idle, 2 composing. */
	class XmppChatEvents {

		public static class NewChatEvent {
			public String remote = "";
		}

		public static class ChatEndedEvent {
			public int xmppChatHandle;
		}

		public static class NewMessageEvent {
			public String messageId = "";
			public String threadId = "";
			public String from = "";
			public String messageContent = "";
			/** Seconds since the epoch; the rest is in millisecond. */
			public long timestamp;
			public int millisecond;
		}

		public static class IsComposingMessageEvent {
			public String from = "";
			public int state;
		}

		public static class SendMessageSuccessEvent {
			/** The handle that sendMessage returned. */
			public int message;
			public String messageId = "";
		}

		public static class SendMessageFailureEvent {
			public int message;
		}

		public static class MessageDeliveredEvent {
			public int message;
			public String messageId = "";
			public int messageDeliveryStatus;
		}

		public static class MessageDeliveryErrorEvent {
			public int message;
			public String messageId = "";
			public int messageDeliveryStatus;
		}

		public static class MessageDisplayedEvent {
			public int message;
			public String messageId = "";
		}

		public static class NotifyMessageDeliveredSuccessEvent {
		}

		public static class NotifyMessageDisplayedSuccessEvent {
		}

		public static class ValidateChatHandleResultEvent {
		}

		public static class ErrorEvent {
			public String errorText = "";
		}
	}
}
