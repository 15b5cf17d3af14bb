// Stand-in for the SDK: remote sync data and events, as plain classes.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public interface Remotesync {

	class ClientDeviceInfo {
		public String clientDeviceHash = "";
		public String clientDeviceName = "";
		public String clientDevicePlatform = "";
	}

	class RemoteSyncSettings {
		public WebSocketSettings webSocketSettings = new WebSocketSettings();
		public List<String> accounts = new ArrayList<>();
		public ClientDeviceInfo clientDeviceInfo = new ClientDeviceInfo();
		public String password = "";
	}

	class RemoteSyncCallHistory {
		public int callDuration;
		public int statusCode;
		public String remoteName = "";
		public String associatedUri = "";
		public String associatedNumber = "";
		public String primaryDeviceHash = "";
		public String primaryDeviceName = "";

		RemoteSyncCallHistory copy() {
			RemoteSyncCallHistory c = new RemoteSyncCallHistory();
			c.callDuration = callDuration;
			c.statusCode = statusCode;
			c.remoteName = remoteName;
			c.associatedUri = associatedUri;
			c.associatedNumber = associatedNumber;
			c.primaryDeviceHash = primaryDeviceHash;
			c.primaryDeviceName = primaryDeviceName;
			return c;
		}
	}

	/**
	 * itemType: 0 XMPP message, 2 SMS, 3 call history.
	 */
	class RemoteSyncItem {
		public long serverID;
		public String clientID = "";
		public String account = "";
		public int itemType;
		public boolean itemRead;
		public boolean itemDeleted;
		public int state;
		public int source;
		public long clientTimestamp;
		public String from = "";
		public String to = "";
		public String uniqueID = "";
		public String conversationID = "";
		public String content = "";
		public String contentType = "";
		public RemoteSyncCallHistory callHistory = new RemoteSyncCallHistory();

		public RemoteSyncItem copy() {
			RemoteSyncItem c = new RemoteSyncItem();
			c.serverID = serverID;
			c.clientID = clientID;
			c.account = account;
			c.itemType = itemType;
			c.itemRead = itemRead;
			c.itemDeleted = itemDeleted;
			c.state = state;
			c.source = source;
			c.clientTimestamp = clientTimestamp;
			c.from = from;
			c.to = to;
			c.uniqueID = uniqueID;
			c.conversationID = conversationID;
			c.content = content;
			c.contentType = contentType;
			c.callHistory = callHistory == null ? new RemoteSyncCallHistory() : callHistory.copy();
			return c;
		}
	}

	class RemoteSyncItemUpdate {
		public long serverID;
		public String clientID = "";
		public boolean itemRead;
		public boolean itemDeleted;
		public int itemState;
		public boolean preexists;
		public long clientCreatedTime;
		public int statusCode;
		public int callDuration;
		public String primaryDeviceHash = "";
	}

	class RemoteSyncConversationThreadItem {
		public RemoteSyncItem latestChatInfo = new RemoteSyncItem();
		public RemoteSyncItem latestMessage;
		public int unreadMessages;
		public int totalMessages;
		public boolean hasLatestMessage;
		public boolean hasLatestChatInfo;
	}

	class RemoteSyncEvents {

		/**
		 * States: 0 disconnected, 1 connecting, 2 connected, 3 failed.
		 */
		public static class ConnectionStateEvent {
			public int previousState;
			public int currentState;
		}

		public static class SetAccountsEvent {
			public long requestID;
		}

		public static class TimestampDeltaEvent {
			public long timestampDelta;
		}

		public static class SyncItemsCompleteEvent {
			public long requestID;
			public long revision;
			public List<RemoteSyncItemUpdate> itemsList = new ArrayList<>();
		}

		public static class UpdateItemCompleteEvent {
			public long requestID;
			public long revision;
			public RemoteSyncItemUpdate delta = new RemoteSyncItemUpdate();
		}

		public static class UpdateItemsCompleteEvent {
			public long requestID;
			public long revision;
			public boolean isRead;
			public boolean isDeleted;
			public List<String> accounts = new ArrayList<>();
			public List<Integer> itemTypes = new ArrayList<>();
			public List<String> conversationIDs = new ArrayList<>();
			public List<Long> serverIDs = new ArrayList<>();
		}

		public static class ItemsUpdatedEvent {
			public long revision;
			public boolean isRead;
			public boolean isDeleted;
			public List<String> accounts = new ArrayList<>();
			public List<Integer> itemTypes = new ArrayList<>();
			public List<String> conversationIDs = new ArrayList<>();
			public List<Long> serverIDs = new ArrayList<>();
		}

		public static class NotificationUpdateEvent {
			public long revision;
			public int itemsCount;
			public List<RemoteSyncItem> itemsList = new ArrayList<>();
		}

		public static class FetchRangeCompleteEvent {
			public long requestID;
			public int requestOffset;
			public int requestCount;
			public int itemsCount;
			public List<RemoteSyncItem> itemsList = new ArrayList<>();
		}

		public static class FetchConversationsCompleteEvent {
			public long requestID;
			public int requestOffset;
			public int requestCount;
			public int itemsCount;
			public List<RemoteSyncConversationThreadItem> itemsList = new ArrayList<>();
		}

		public static class ConversationUpdatedEvent {
			public long requestID;
			public long revision;
			public String conversationID = "";
			public long highestClientCreatedTime;
			public boolean setItemsRead;
			public boolean setItemsDeleted;
		}

		public static class MessageCountEvent {
			public long requestID;
			public int unread;
			public int total;
			public int unreadConversations;
			public int totalConversations;
		}

		public static class OnErrorEvent {
			public long requestID;
			public int errorCode;
			public String errorMessage = "";
		}
	}
}
