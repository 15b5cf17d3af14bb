// Stand-in for the SDK: an XMPP account whose "server" is this process.
package com.rendator.sdk;

import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.pb.Xmpp;
import com.rendator.sdk.pb.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * enable() connects at once while the phone has a data network: an empty domain fails as an unknown host, an
 * empty user name or password, or a password other than the one this address first connected
 * with, fails authentication. Connected accounts of this process can reach one another.
 */
public class XmppAccount {

	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_FAILURE = 2;
	public static final int STATUS_DISCONNECTED = 3;
	public static final int STATUS_CONNECTING = 4;
	public static final int STATUS_DISCONNECTING = 5;

	private static final List<XmppAccount> ACCOUNTS = new CopyOnWriteArrayList<>();
	private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
	/** Private XML storage per bare address: entry name to XML value. It outlives the account objects. */
	private static final Map<String, Map<String, String>> PRIVATE_STORAGE = new ConcurrentHashMap<>();

	private final Handle handle = new Handle(Loopback.nextHandle());
	private final SipPhoneAndroid phone;
	private final Xmpp.XmppAccountSettings settings;
	private final List<XmppAccountHandler> handlers = new CopyOnWriteArrayList<>();
	private final Map<Class<?>, Object> apis = new HashMap<>();
	private final Map<Integer, Boolean> networkRestrictions = new ConcurrentHashMap<>();
	private volatile int status = STATUS_DISCONNECTED;

	public static class Handle {
		private final int value;

		Handle(int value) {
			this.value = value;
		}

		public int get() {
			return value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	private XmppAccount(SipPhoneAndroid phone, Xmpp.XmppAccountSettings settings) {
		this.phone = phone;
		this.settings = settings;
	}

	public static XmppAccount create(SipPhoneAndroid phone, Xmpp.XmppAccountSettings settings) {
		XmppAccount account = new XmppAccount(phone, settings);
		ACCOUNTS.add(account);
		return account;
	}

	public static void removeAccount(XmppAccount account) {
		if (account.status == STATUS_CONNECTED || account.status == STATUS_CONNECTING) {
			account.disable();
		}
		ACCOUNTS.remove(account);
	}

	/** The connections of the phone's accounts drop with the data network. */
	public static void networkLost(SipPhoneAndroid phone) {
		for (XmppAccount account : ACCOUNTS) {
			if (account.phone == phone) {
				Loopback.post(() -> {
					if (account.status == STATUS_CONNECTED || account.status == STATUS_CONNECTING) {
						account.report(STATUS_DISCONNECTED, 3, "Network unreachable");
					}
				});
			}
		}
	}

	/** The connected account of this process with the given address, or null. */
	static XmppAccount findConnected(String address) {
		String bare = Loopback.bare(address);
		for (XmppAccount account : ACCOUNTS) {
			if (account.status == STATUS_CONNECTED && account.bareJid().equals(bare)) {
				return account;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	synchronized <T> T api(Class<T> type, Supplier<T> create) {
		Object api = apis.get(type);
		if (api == null) {
			api = create.get();
			apis.put(type, api);
		}
		return (T) api;
	}

	public Handle handle() {
		return handle;
	}

	public Xmpp.XmppAccountSettings getSettings() {
		return settings;
	}

	public String getUserAtDomain() {
		return settings.username + "@" + settings.domain;
	}

	/** The account's private storage entries, as last written by any account with this address. */
	public List<Xmpp.XmppStorageData> getPrivateStorageData() {
		List<Xmpp.XmppStorageData> result = new java.util.ArrayList<>();
		Map<String, String> entries = PRIVATE_STORAGE.get(bareJid());
		if (entries != null) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				Xmpp.XmppStorageData data = new Xmpp.XmppStorageData();
				data.name = entry.getKey();
				data.value = entry.getValue();
				result.add(data);
			}
		}
		return result;
	}

	/** Replaces the named entries; an entry with an empty value is removed. */
	public void setPrivateStorageData(List<Xmpp.XmppStorageData> data) {
		Map<String, String> entries = PRIVATE_STORAGE.computeIfAbsent(bareJid(), key -> new ConcurrentHashMap<>());
		for (Xmpp.XmppStorageData item : data) {
			if (item.value == null || item.value.isEmpty()) {
				entries.remove(item.name);
			} else {
				entries.put(item.name, item.value);
			}
		}
	}

	String bareJid() {
		return Loopback.bare(settings.username + "@" + Loopback.domainOf(settings.domain));
	}

	String domain() {
		return Loopback.domainOf(settings.domain);
	}

	boolean isConnected() {
		return status == STATUS_CONNECTED;
	}

	public void addHandler(XmppAccountHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(XmppAccountHandler handler) {
		handlers.remove(handler);
	}

	/** Kept only: there is no network to restrict here. */
	public void setNetworkRestriction(int networkType, boolean restricted) {
		networkRestrictions.put(networkType, restricted);
	}

	/** The settings object is read when the account is enabled. */
	public void ApplySettings() {
	}

	public void enable() {
		Loopback.post(() -> {
			if (status == STATUS_CONNECTED) {
				return;
			}
			report(STATUS_CONNECTING, 1, "");
			if (!((SipPhone) phone).networkUp()) {
				report(STATUS_DISCONNECTED, 3, "Network unreachable");
				return;
			}
			String user = settings.username == null ? "" : settings.username.trim();
			String password = settings.password == null ? "" : settings.password;
			if (domain().trim().isEmpty()) {
				report(STATUS_FAILURE, 5, "Unknown host");
			} else if (user.isEmpty() || password.isEmpty()
					|| !PASSWORDS.computeIfAbsent(bareJid(), k -> password).equals(password)) {
				report(STATUS_FAILURE, 16, "Failed to authenticate");
			} else {
				report(STATUS_CONNECTED, 1, "");
				XmppApiMultiUserChat.accountConnected(this);
			}
		});
	}

	public void disable() {
		Loopback.post(() -> {
			if (status == STATUS_CONNECTED || status == STATUS_CONNECTING) {
				report(STATUS_DISCONNECTING, 1, "");
			}
			report(STATUS_DISCONNECTED, 1, "");
		});
	}

	private void report(int newStatus, int error, String text) {
		status = newStatus;
		XmppAccountStatusChangedEvent event = new XmppAccountStatusChangedEvent();
		event.accountStatus = newStatus;
		event.errorStatusCode = error;
		event.errorText = text;
		for (XmppAccountHandler h : handlers) {
			h.onAccountStatusChangedEvent(this, event);
		}
	}
}
