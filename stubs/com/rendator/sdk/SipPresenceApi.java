// Stand-in for the SDK: SIP presence subscriptions of an account, answered within this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipPresenceHandler;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresenceChangedEvent;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This process plays the presence server: a subscriber hears every presence that the far end at
 * the address publishes (publish()), and the last one at once when it subscribes. Until the far
 * end publishes, nothing is reported. An account publishes its own presence to its subscribers the
 * same way. A handler added twice is called once.
 */
public class SipPresenceApi {

	private static final Map<String, PresenceChangedEvent> PUBLISHED = new ConcurrentHashMap<>();
	private static final Map<String, Set<SipPresenceApi>> WATCHERS = new ConcurrentHashMap<>();

	private final Set<SipPresenceHandler> handlers = new CopyOnWriteArraySet<>();
	private final SipAccount account;

	private SipPresenceApi(SipAccount account) {
		this.account = account;
	}

	public static SipPresenceApi get(SipAccount account) {
		return account == null ? null : account.api(SipPresenceApi.class, () -> new SipPresenceApi(account));
	}

	/** Publishes the account's own presence to the accounts subscribed to its address. */
	public void publish(int presenceType, int userActivityGeneralType, String statusText) {
		publish(account.address(), presenceType, userActivityGeneralType, statusText);
	}

	public void addHandler(SipPresenceHandler handler) {
		handlers.add(handler);
	}

	public void subscribe(String address) {
		String bare = Loopback.bare(address);
		Loopback.post(() -> {
			WATCHERS.computeIfAbsent(bare, k -> new CopyOnWriteArraySet<>()).add(this);
			PresenceChangedEvent last = PUBLISHED.get(bare);
			if (last != null) {
				report(last);
			}
		});
	}

	public void unsubscribe(String address) {
		String bare = Loopback.bare(address);
		Loopback.post(() -> WATCHERS.getOrDefault(bare, Collections.emptySet()).remove(this));
	}

	/** Plays the far end at the address: it publishes this presence to all its subscribers. */
	public static void publish(String address, int presenceType, int userActivityGeneralType, String statusText) {
		PresenceChangedEvent event = new PresenceChangedEvent();
		event.address = Loopback.bare(address);
		event.presenceType = presenceType;
		event.userActivityGeneralType = userActivityGeneralType;
		event.presenceStatusText = statusText == null ? "" : statusText;
		Loopback.post(() -> {
			PUBLISHED.put(event.address, event);
			for (SipPresenceApi api : WATCHERS.getOrDefault(event.address, Collections.emptySet())) {
				api.report(event);
			}
		});
	}

	private void report(PresenceChangedEvent event) {
		for (SipPresenceHandler h : handlers) {
			h.onPresenceChanged(this, event);
		}
	}
}
