// Stand-in for the SDK: a remote sync connection answered by an in-process store per server URL.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync.RemoteSyncConversationThreadItem;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents;
import com.rendator.sdk.pb.Remotesync.RemoteSyncItem;
import com.rendator.sdk.pb.Remotesync.RemoteSyncItemUpdate;
import com.rendator.sdk.pb.Remotesync.RemoteSyncSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The server URL only names the store: it is never contacted. Items synced by any connection to
 * the same URL are kept, given server ids and revisions, and answered back to fetches; the other
 * connections of that URL are notified of each change. Every request returns its request id, and
 * its answer comes later through the handler.
 */
public class SipRemoteSync {

	private static final Map<String, Store> STORES = new HashMap<>();

	volatile SipRemoteSyncHandler handler;
	private RemoteSyncSettings settings = new RemoteSyncSettings();
	private List<String> accounts = new ArrayList<>();
	private int state;
	private Store store;

	SipRemoteSync(SipRemoteSyncHandler handler) {
		this.handler = handler;
	}

	private static final class Entry {
		final RemoteSyncItem item;
		long revision;

		Entry(RemoteSyncItem item, long revision) {
			this.item = item;
			this.revision = revision;
		}
	}

	private static final class Store {
		final List<Entry> entries = new ArrayList<>();
		final List<SipRemoteSync> connections = new CopyOnWriteArrayList<>();
		long revision;
		long serverIds = 1;
	}

	public void ConfigureSettings(RemoteSyncSettings settings) {
		this.settings = settings;
		this.accounts = new ArrayList<>(settings.accounts);
	}

	public void Connect() {
		Loopback.post(() -> {
			if (state == 2) {
				return;
			}
			setState(1);
			String url = settings.webSocketSettings == null ? "" : settings.webSocketSettings.webSocketURL;
			if (url == null || url.trim().isEmpty() || settings.password == null || settings.password.isEmpty()) {
				setState(3);
				return;
			}
			synchronized (STORES) {
				store = STORES.computeIfAbsent(url.trim(), u -> new Store());
			}
			store.connections.add(this);
			setState(2);
			RemoteSyncEvents.TimestampDeltaEvent delta = new RemoteSyncEvents.TimestampDeltaEvent();
			delta.timestampDelta = 0;
			SipRemoteSyncHandler h = handler;
			if (h != null) {
				h.onTimestampDelta(this, delta);
			}
		});
	}

	public void Disconnect() {
		Loopback.post(() -> {
			if (store != null) {
				store.connections.remove(this);
				store = null;
			}
			setState(0);
		});
	}

	private void setState(int newState) {
		RemoteSyncEvents.ConnectionStateEvent event = new RemoteSyncEvents.ConnectionStateEvent();
		event.previousState = state;
		event.currentState = newState;
		state = newState;
		SipRemoteSyncHandler h = handler;
		if (h != null) {
			h.onConnectionState(this, event);
		}
	}

	public long setAccounts(List<String> accounts) {
		long requestId = Loopback.nextRequestId();
		List<String> copy = new ArrayList<>(accounts);
		Loopback.post(() -> {
			this.accounts = copy;
			RemoteSyncEvents.SetAccountsEvent event = new RemoteSyncEvents.SetAccountsEvent();
			event.requestID = requestId;
			SipRemoteSyncHandler h = handler;
			if (h != null) {
				h.onSetAccounts(this, event);
			}
		});
		return requestId;
	}

	/** Runs the request against the store after a round trip, or answers an error when not connected. */
	private long request(java.util.function.BiConsumer<Long, Store> work) {
		long requestId = Loopback.nextRequestId();
		Loopback.postDelayed(() -> {
			Store s = store;
			if (s == null || handler == null) {
				RemoteSyncEvents.OnErrorEvent error = new RemoteSyncEvents.OnErrorEvent();
				error.requestID = requestId;
				error.errorCode = 1;
				error.errorMessage = "Not connected";
				if (handler != null) {
					handler.onError(this, error);
				}
				return;
			}
			synchronized (s) {
				work.accept(requestId, s);
			}
		}, Loopback.ROUND_TRIP_MILLIS);
		return requestId;
	}

	public long syncItem(RemoteSyncItem item) {
		List<RemoteSyncItem> items = new ArrayList<>();
		items.add(item);
		return syncItems(items);
	}

	public long syncItems(List<RemoteSyncItem> items) {
		List<RemoteSyncItem> copies = new ArrayList<>();
		for (RemoteSyncItem item : items) {
			copies.add(item.copy());
		}
		return request((requestId, s) -> {
			RemoteSyncEvents.SyncItemsCompleteEvent event = new RemoteSyncEvents.SyncItemsCompleteEvent();
			RemoteSyncEvents.NotificationUpdateEvent notification = new RemoteSyncEvents.NotificationUpdateEvent();
			s.revision++;
			for (RemoteSyncItem item : copies) {
				Entry existing = null;
				if (item.uniqueID != null && !item.uniqueID.isEmpty()) {
					existing = find(s, e -> e.item.uniqueID.equals(item.uniqueID)
							&& e.item.account.equals(item.account) && e.item.itemType == item.itemType);
				}
				if (existing == null) {
					item.serverID = s.serverIds++;
					if (item.callHistory.primaryDeviceHash.isEmpty()) {
						item.callHistory.primaryDeviceHash = settings.clientDeviceInfo.clientDeviceHash;
						item.callHistory.primaryDeviceName = settings.clientDeviceInfo.clientDeviceName;
					}
					existing = new Entry(item, s.revision);
					s.entries.add(existing);
					notification.itemsList.add(item.copy());
				}
				RemoteSyncItemUpdate update = toUpdate(existing.item);
				update.clientID = item.clientID;
				update.preexists = existing.item != item;
				event.itemsList.add(update);
			}
			event.requestID = requestId;
			event.revision = s.revision;
			notification.revision = s.revision;
			notification.itemsCount = notification.itemsList.size();
			handler.onSyncItemsComplete(this, event);
			if (!notification.itemsList.isEmpty()) {
				for (SipRemoteSync other : others(s)) {
					other.handler.onNotificationUpdate(other, notification);
				}
			}
		});
	}

	public long fetchRangeRevision(long lowestRevision, long highestRevision, List<Integer> itemTypes,
			String conversationID, String account, boolean includeDeleted, int count, int offset, boolean ascending) {
		return fetchRange(true, lowestRevision, highestRevision, itemTypes, conversationID, account, includeDeleted, count, offset, ascending);
	}

	public long fetchRangeCreatedTime(long lowestTime, long highestTime, List<Integer> itemTypes,
			String conversationID, String account, boolean includeDeleted, int count, int offset, boolean ascending) {
		return fetchRange(false, lowestTime, highestTime, itemTypes, conversationID, account, includeDeleted, count, offset, ascending);
	}

	/** A bound of 0 leaves that side open; a count of 0 takes every item. */
	private long fetchRange(boolean byRevision, long low, long high, List<Integer> itemTypes, String conversationID,
			String account, boolean includeDeleted, int count, int offset, boolean ascending) {
		List<Integer> types = new ArrayList<>(itemTypes);
		return request((requestId, s) -> {
			List<Entry> matched = new ArrayList<>();
			for (Entry e : s.entries) {
				long key = byRevision ? e.revision : e.item.clientTimestamp;
				if ((low != 0 && key < low) || (high != 0 && key > high)
						|| (!types.isEmpty() && !types.contains(e.item.itemType))
						|| (conversationID != null && !conversationID.isEmpty() && !conversationID.equals(e.item.conversationID))
						|| (account != null && !account.isEmpty() && !account.equals(e.item.account))
						|| (!includeDeleted && e.item.itemDeleted)) {
					continue;
				}
				matched.add(e);
			}
			Comparator<Entry> order = Comparator.comparingLong(e -> byRevision ? e.revision : e.item.clientTimestamp);
			matched.sort(ascending ? order : order.reversed());
			RemoteSyncEvents.FetchRangeCompleteEvent event = new RemoteSyncEvents.FetchRangeCompleteEvent();
			for (Entry e : page(matched, offset, count)) {
				event.itemsList.add(e.item.copy());
			}
			event.requestID = requestId;
			event.requestOffset = offset;
			event.requestCount = count;
			event.itemsCount = event.itemsList.size();
			handler.onFetchRangeComplete(this, event);
		});
	}

	/** Answers the listed conversations that the store holds, with request offset and count 0. */
	public long fetchConversations(List<String> conversationIDs) {
		List<String> ids = new ArrayList<>(conversationIDs);
		return request((requestId, s) -> {
			Map<String, List<Entry>> conversations = conversations(s, 0, 0);
			List<RemoteSyncConversationThreadItem> items = new ArrayList<>();
			for (String id : ids) {
				if (conversations.containsKey(id)) {
					items.add(thread(conversations.get(id)));
				}
			}
			sendConversations(requestId, 0, 0, items);
		});
	}

	public long fetchConversations(long lowestClientCreatedTime, long highestClientCreatedTime, int count, int offset) {
		return request((requestId, s) -> {
			List<RemoteSyncConversationThreadItem> items = new ArrayList<>();
			for (List<Entry> conversation : conversations(s, lowestClientCreatedTime, highestClientCreatedTime).values()) {
				items.add(thread(conversation));
			}
			items.sort((a, b) -> Long.compare(b.latestMessage.clientTimestamp, a.latestMessage.clientTimestamp));
			sendConversations(requestId, offset, count, page(items, offset, count));
		});
	}

	private void sendConversations(long requestId, int offset, int count, List<RemoteSyncConversationThreadItem> items) {
		RemoteSyncEvents.FetchConversationsCompleteEvent event = new RemoteSyncEvents.FetchConversationsCompleteEvent();
		event.requestID = requestId;
		event.requestOffset = offset;
		event.requestCount = count;
		event.itemsList.addAll(items);
		event.itemsCount = items.size();
		handler.onFetchConversationComplete(this, event);
	}

	/** Not deleted items with a conversation id, grouped by it, oldest first. */
	private static Map<String, List<Entry>> conversations(Store s, long low, long high) {
		Map<String, List<Entry>> byId = new LinkedHashMap<>();
		for (Entry e : s.entries) {
			String id = e.item.conversationID;
			if (id == null || id.isEmpty() || e.item.itemDeleted
					|| (low != 0 && e.item.clientTimestamp < low) || (high != 0 && e.item.clientTimestamp > high)) {
				continue;
			}
			byId.computeIfAbsent(id, k -> new ArrayList<>()).add(e);
		}
		for (List<Entry> list : byId.values()) {
			list.sort(Comparator.comparingLong(e -> e.item.clientTimestamp));
		}
		return byId;
	}

	private static RemoteSyncConversationThreadItem thread(List<Entry> conversation) {
		RemoteSyncConversationThreadItem thread = new RemoteSyncConversationThreadItem();
		RemoteSyncItem latest = conversation.get(conversation.size() - 1).item;
		thread.latestMessage = latest.copy();
		thread.hasLatestMessage = true;
		thread.totalMessages = conversation.size();
		for (Entry e : conversation) {
			if (!e.item.itemRead) {
				thread.unreadMessages++;
			}
		}
		return thread;
	}

	public long getMessageCount(String account, List<Integer> itemTypes) {
		List<Integer> types = new ArrayList<>(itemTypes);
		return request((requestId, s) -> {
			RemoteSyncEvents.MessageCountEvent event = new RemoteSyncEvents.MessageCountEvent();
			Map<String, Boolean> conversationUnread = new HashMap<>();
			for (Entry e : s.entries) {
				if (e.item.itemDeleted || (!types.isEmpty() && !types.contains(e.item.itemType))
						|| (account != null && !account.isEmpty() && !account.equals(e.item.account))) {
					continue;
				}
				event.total++;
				if (!e.item.itemRead) {
					event.unread++;
				}
				conversationUnread.merge(e.item.conversationID, !e.item.itemRead, Boolean::logicalOr);
			}
			event.totalConversations = conversationUnread.size();
			for (boolean unread : conversationUnread.values()) {
				if (unread) {
					event.unreadConversations++;
				}
			}
			event.requestID = requestId;
			handler.onMessageCount(this, event);
		});
	}

	/** An item not in the store (by server id, else by client id) is answered with an error. */
	public long updateItem(long serverId, String clientId, boolean isRead, boolean isDeleted, int state) {
		return request((requestId, s) -> {
			Entry e = find(s, x -> serverId != 0 ? x.item.serverID == serverId
					: clientId != null && !clientId.isEmpty() && clientId.equals(x.item.clientID));
			if (e == null) {
				RemoteSyncEvents.OnErrorEvent error = new RemoteSyncEvents.OnErrorEvent();
				error.requestID = requestId;
				error.errorCode = 404;
				error.errorMessage = "Item not found: " + serverId;
				handler.onError(this, error);
				return;
			}
			e.item.itemRead = isRead;
			e.item.itemDeleted = isDeleted;
			e.item.state = state;
			e.revision = ++s.revision;
			RemoteSyncEvents.UpdateItemCompleteEvent event = new RemoteSyncEvents.UpdateItemCompleteEvent();
			event.requestID = requestId;
			event.revision = s.revision;
			event.delta = toUpdate(e.item);
			handler.onUpdateItemComplete(this, event);
			notifyItemsUpdated(s, listOf(e), isRead, isDeleted);
		});
	}

	/**
	 * Marks read and/or deleted the items with the given server ids, or, with no server ids, the
	 * items of the given conversations, accounts and types.
	 */
	public long updateItems(List<String> accounts, List<Integer> itemTypes, List<String> conversationIDs,
			List<Long> serverIds, boolean read, boolean deleted) {
		List<String> acc = new ArrayList<>(accounts);
		List<Integer> types = new ArrayList<>(itemTypes);
		List<String> convs = new ArrayList<>(conversationIDs);
		List<Long> ids = new ArrayList<>(serverIds);
		return request((requestId, s) -> {
			List<Entry> changed = new ArrayList<>();
			s.revision++;
			for (Entry e : s.entries) {
				boolean match = !ids.isEmpty() ? ids.contains(e.item.serverID)
						: (convs.isEmpty() || convs.contains(e.item.conversationID))
						&& (acc.isEmpty() || acc.contains(e.item.account))
						&& (types.isEmpty() || types.contains(e.item.itemType));
				if (match) {
					e.item.itemRead |= read;
					e.item.itemDeleted |= deleted;
					e.revision = s.revision;
					changed.add(e);
				}
			}
			RemoteSyncEvents.UpdateItemsCompleteEvent event = new RemoteSyncEvents.UpdateItemsCompleteEvent();
			event.requestID = requestId;
			event.revision = s.revision;
			event.isRead = read;
			event.isDeleted = deleted;
			event.accounts.addAll(acc);
			event.itemTypes.addAll(types);
			event.conversationIDs.addAll(convs);
			event.serverIDs.addAll(ids);
			handler.onUpdateItemsComplete(this, event);
			notifyItemsUpdated(s, changed, read, deleted);
		});
	}

	/** Items of the conversation created up to the given time (0: all) are marked read and/or deleted. */
	public long updateConversation(String account, String conversationID, long highestClientCreatedTime,
			boolean setItemsRead, boolean setItemsDeleted) {
		return request((requestId, s) -> {
			s.revision++;
			for (Entry e : s.entries) {
				if (conversationID.equals(e.item.conversationID)
						&& (account == null || account.isEmpty() || account.equals(e.item.account))
						&& (highestClientCreatedTime == 0 || e.item.clientTimestamp <= highestClientCreatedTime)) {
					e.item.itemRead |= setItemsRead;
					e.item.itemDeleted |= setItemsDeleted;
					e.revision = s.revision;
				}
			}
			RemoteSyncEvents.ConversationUpdatedEvent event = new RemoteSyncEvents.ConversationUpdatedEvent();
			event.requestID = requestId;
			event.revision = s.revision;
			event.conversationID = conversationID;
			event.highestClientCreatedTime = highestClientCreatedTime;
			event.setItemsRead = setItemsRead;
			event.setItemsDeleted = setItemsDeleted;
			handler.onConversationUpdated(this, event);
			for (SipRemoteSync other : others(s)) {
				RemoteSyncEvents.ConversationUpdatedEvent copy = new RemoteSyncEvents.ConversationUpdatedEvent();
				copy.revision = event.revision;
				copy.conversationID = conversationID;
				copy.highestClientCreatedTime = highestClientCreatedTime;
				copy.setItemsRead = setItemsRead;
				copy.setItemsDeleted = setItemsDeleted;
				other.handler.onConversationUpdated(other, copy);
			}
		});
	}

	private void notifyItemsUpdated(Store s, List<Entry> changed, boolean read, boolean deleted) {
		if (changed.isEmpty()) {
			return;
		}
		RemoteSyncEvents.ItemsUpdatedEvent event = new RemoteSyncEvents.ItemsUpdatedEvent();
		event.revision = s.revision;
		event.isRead = read;
		event.isDeleted = deleted;
		for (Entry e : changed) {
			event.serverIDs.add(e.item.serverID);
			event.accounts.add(e.item.account);
			event.itemTypes.add(e.item.itemType);
			event.conversationIDs.add(e.item.conversationID);
		}
		for (SipRemoteSync other : others(s)) {
			other.handler.onItemsUpdated(other, event);
		}
	}

	private List<SipRemoteSync> others(Store s) {
		List<SipRemoteSync> others = new ArrayList<>();
		for (SipRemoteSync c : s.connections) {
			if (c != this && c.handler != null) {
				others.add(c);
			}
		}
		return others;
	}

	private static Entry find(Store s, Predicate<Entry> test) {
		for (Entry e : s.entries) {
			if (test.test(e)) {
				return e;
			}
		}
		return null;
	}

	private static List<Entry> listOf(Entry e) {
		List<Entry> list = new ArrayList<>();
		list.add(e);
		return list;
	}

	private static <T> List<T> page(List<T> list, int offset, int count) {
		int from = Math.min(Math.max(offset, 0), list.size());
		int to = count > 0 ? Math.min(from + count, list.size()) : list.size();
		return new ArrayList<>(list.subList(from, to));
	}

	private static RemoteSyncItemUpdate toUpdate(RemoteSyncItem item) {
		RemoteSyncItemUpdate u = new RemoteSyncItemUpdate();
		u.serverID = item.serverID;
		u.clientID = item.clientID;
		u.itemRead = item.itemRead;
		u.itemDeleted = item.itemDeleted;
		u.itemState = item.state;
		u.clientCreatedTime = item.clientTimestamp;
		u.statusCode = item.callHistory.statusCode;
		u.callDuration = item.callHistory.callDuration;
		u.primaryDeviceHash = item.callHistory.primaryDeviceHash;
		return u;
	}

	// Call history state: the call type sits in the low byte, feature flags in the byte above.

	public int SetCallHistoryTypeBitsHelper(int callType, int state) {
		return (state & ~0xFF) | (callType & 0xFF);
	}

	public int GetCallHistoryTypeHelper(int state) {
		return state & 0xFF;
	}

	public int SetCallFeatureUtilizationBitsHelper(int feature, int state) {
		return state | ((feature & 0xFF) << 8);
	}

	public boolean HasCallFeatureUtilizationHelper(int feature, int state) {
		return feature != 0 && ((state >> 8) & feature) == feature;
	}
}
