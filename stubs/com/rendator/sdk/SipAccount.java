// Stand-in for the SDK: a SIP account; its registration is answered in this process (calls are not stood in yet).
package com.rendator.sdk;

import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * enable() registers at once while the phone has a data network: an empty domain fails with 503, an empty user
 * name or password, or a password other than the one this address first registered with, fails
 * with 403.
 */
public class SipAccount {

	public static final int STATUS_REGISTERED = 1;
	public static final int STATUS_FAILURE = 2;
	public static final int STATUS_UNREGISTERED = 3;
	public static final int STATUS_REGISTERING = 4;
	public static final int STATUS_UNREGISTERING = 5;

	private static final List<SipAccount> ACCOUNTS = new CopyOnWriteArrayList<>();
	private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();

	private final int handle = Loopback.nextHandle();
	private final SipPhone phone;
	private final Account.SipAccountSettings settings;
	private final Map<Class<?>, Object> apis = new HashMap<>();
	private final List<SipAccountHandler> handlers = new CopyOnWriteArrayList<>();
	private volatile int status = STATUS_UNREGISTERED;

	private SipAccount(SipPhone phone, Account.SipAccountSettings settings) {
		this.phone = phone;
		this.settings = settings;
	}

	public static SipAccount create(SipPhone phone, Account.SipAccountSettings settings) {
		SipAccount account = new SipAccount(phone, settings);
		ACCOUNTS.add(account);
		return account;
	}

	public static void removeAccount(SipAccount account) {
		if (account.status == STATUS_REGISTERED || account.status == STATUS_REGISTERING) {
			account.disable();
		}
		ACCOUNTS.remove(account);
	}

	public void addHandler(SipAccountHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(SipAccountHandler handler) {
		handlers.remove(handler);
	}

	public void enable() {
		Loopback.post(() -> {
			if (status == STATUS_REGISTERED) {
				return;
			}
			report(STATUS_REGISTERING, 100, "Trying");
			if (!phone.networkUp()) {
				report(STATUS_FAILURE, 503, "Network unreachable");
				return;
			}
			String user = settings.username == null ? "" : settings.username.trim();
			String password = settings.password == null ? "" : settings.password;
			if (Loopback.domainOf(settings.domain).trim().isEmpty()) {
				report(STATUS_FAILURE, 503, "Service Unavailable");
			} else if (user.isEmpty() || password.isEmpty()
					|| !PASSWORDS.computeIfAbsent(address(), k -> password).equals(password)) {
				report(STATUS_FAILURE, 403, "Forbidden");
			} else {
				report(STATUS_REGISTERED, 200, "OK");
			}
		});
	}

	public void disable() {
		Loopback.post(() -> {
			if (status == STATUS_REGISTERED || status == STATUS_REGISTERING) {
				report(STATUS_UNREGISTERING, 0, "");
			}
			report(STATUS_UNREGISTERED, 200, "OK");
		});
	}

	private void report(int newStatus, int code, String text) {
		status = newStatus;
		Account.AccountEvents.AccountStatusChangedEvent event = new Account.AccountEvents.AccountStatusChangedEvent();
		event.accountStatus = newStatus;
		event.signalingStatusCode = code;
		event.signalingResponseText = text;
		for (SipAccountHandler h : handlers) {
			h.onAccountStatusChanged(this, event);
		}
	}

	/** The registrations of the phone's accounts drop with the data network. */
	public static void networkLost(SipPhone phone) {
		for (SipAccount account : ACCOUNTS) {
			if (account.phone == phone) {
				Loopback.post(() -> {
					if (account.status == STATUS_REGISTERED || account.status == STATUS_REGISTERING) {
						account.report(STATUS_UNREGISTERED, 503, "Network unreachable");
					}
				});
			}
		}
	}

	/** The account of this process with the given address ("sip:" and port ignored), or null. */
	static SipAccount find(String address) {
		String bare = Loopback.bare(address);
		for (SipAccount account : ACCOUNTS) {
			if (account.address().equals(bare)) {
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

	public int handle() {
		return handle;
	}

	public Account.SipAccountSettings getSettings() {
		return settings;
	}

	String address() {
		return Loopback.bare(settings.username + "@" + Loopback.domainOf(settings.domain));
	}
}
