// Stand-in for the SDK: an XMPP roster held in memory.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.pb.Xmpproster;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the items added; each change is answered with a copy of the whole roster. A subscription
 * to an address that has no account on this machine stays pending (none); to an account of this
 * process it is granted at once, and that account's rosters are told of the request unless it
 * already lets the requester see it. An account's published presence reaches every roster of this
 * process that is subscribed to it, as one resource of the account, at once and when it subscribes.
 */
public class XmppRoster {

	private static final List<XmppRoster> ROSTERS = new CopyOnWriteArrayList<>();
	/** The presence each address published last, as the resource that its followers list. */
	private static final Map<String, Xmpproster.ResourceItem> PUBLISHED = new ConcurrentHashMap<>();

	private final int handle = Loopback.nextHandle();
	private final XmppApiRoster api;
	private final Map<String, Xmpproster.RosterItem> items = new LinkedHashMap<>();
	private final List<XmppRosterHandler> handlers = new CopyOnWriteArrayList<>();

	XmppRoster(XmppApiRoster api) {
		this.api = api;
		ROSTERS.add(this);
	}

	public int handle() {
		return handle;
	}

	public void addHandler(XmppRosterHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(XmppRosterHandler handler) {
		handlers.remove(handler);
	}

	public void addRosterItem(String jid, String displayName, List<String> groups) {
		change(jid, item -> {
			item.displayName = displayName == null ? "" : displayName;
			item.groups = new ArrayList<>(groups);
		});
	}

	public void updateRosterItem(String jid, String displayName, List<String> groups) {
		addRosterItem(jid, displayName, groups);
	}

	public void removeRosterItem(String jid) {
		String bare = Loopback.bare(jid);
		Loopback.post(() -> {
			synchronized (items) {
				items.remove(bare);
			}
			update();
		});
	}

	public void subscribePresence(String jid, String displayName, String message, List<String> groups) {
		change(jid, item -> {
			if (displayName != null && !displayName.isEmpty()) {
				item.displayName = displayName;
			}
			XmppAccount contact = XmppAccount.findConnected(item.address);
			if (contact != null) {
				item.subscription |= 1;
				Xmpproster.ResourceItem published = PUBLISHED.get(item.address);
				if (published != null) {
					item.resourceList = new ArrayList<>(Collections.singletonList(published));
				}
				for (XmppRoster roster : XmppApiRoster.get(contact).rosters) {
					roster.requested(api.getAccount().bareJid());
				}
			}
		});
	}

	public void unsubscribePresence(String jid) {
		change(jid, item -> item.subscription &= ~1);
	}

	public void acceptSubscriptionRequest(String jid) {
		change(jid, item -> item.subscription |= 2);
	}

	public void rejectSubscriptionRequest(String jid) {
		change(jid, item -> item.subscription &= ~2);
	}

	public void cancelAcceptedSubscription(String jid, String reason) {
		change(jid, item -> item.subscription &= ~2);
	}

	private void change(String jid, java.util.function.Consumer<Xmpproster.RosterItem> edit) {
		String bare = Loopback.bare(jid);
		Loopback.post(() -> {
			if (!bare.matches("[^@\\s]+@[^@\\s]+")) {
				XmppRosterEvents.ErrorEvent error = new XmppRosterEvents.ErrorEvent();
				error.address = jid == null ? "" : jid;
				error.errorText = "Not a valid address: " + jid;
				for (XmppRosterHandler h : handlers) {
					h.onError(this, error);
				}
				return;
			}
			synchronized (items) {
				Xmpproster.RosterItem item = items.get(bare);
				if (item == null) {
					item = new Xmpproster.RosterItem();
					item.address = bare;
					items.put(bare, item);
				}
				edit.accept(item);
			}
			update();
		});
	}

	/** Publishes the presence of this roster's account to the rosters subscribed to it. */
	public void publishPresence(int presenceType, int userActivityGeneralType, String statusText) {
		String from = api.getAccount().bareJid();
		Xmpproster.ResourceItem resource = new Xmpproster.ResourceItem();
		resource.resource = "softphone";
		resource.presenceType = presenceType;
		resource.userActivityGeneralType = userActivityGeneralType;
		resource.presenceStatusText = statusText == null ? "" : statusText;
		Loopback.post(() -> {
			PUBLISHED.put(from, resource);
			for (XmppRoster roster : ROSTERS) {
				synchronized (roster.items) {
					Xmpproster.RosterItem item = roster.items.get(from);
					if (item == null || (item.subscription & 1) == 0) {
						continue;
					}
					item.resourceList = new ArrayList<>(Collections.singletonList(resource));
				}
				Loopback.post(roster::update);
			}
		});
	}

	/** The address asks to see this roster's account; one that it already sees is not asked again. */
	private void requested(String from) {
		Loopback.post(() -> {
			synchronized (items) {
				Xmpproster.RosterItem item = items.get(from);
				if (item != null && (item.subscription & 2) != 0) {
					return;
				}
			}
			XmppRosterEvents.SubscriptionRequestEvent event = new XmppRosterEvents.SubscriptionRequestEvent();
			event.address = from;
			for (XmppRosterHandler h : handlers) {
				h.onSubscriptionRequest(this, event);
			}
		});
	}

	private void update() {
		XmppRosterEvents.XmppRosterUpdateEvent event = new XmppRosterEvents.XmppRosterUpdateEvent();
		synchronized (items) {
			for (Xmpproster.RosterItem item : items.values()) {
				Xmpproster.RosterItem copy = new Xmpproster.RosterItem();
				copy.address = item.address;
				copy.displayName = item.displayName;
				copy.subscription = item.subscription;
				copy.groups = new ArrayList<>(item.groups);
				copy.resourceList = new ArrayList<>(item.resourceList);
				event.rosterList.add(copy);
			}
		}
		for (XmppRosterHandler h : handlers) {
			h.onRosterUpdate(this, event);
		}
	}
}
