// Stand-in for the SDK: vCards kept in memory by this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppVCardHandler;
import com.rendator.sdk.pb.Xmppvcard;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An account stores its own vCard; a fetch answers the stored vCard of that address, or an empty
 * one (only the jid set) when none was stored.
 */
public class XmppVCard {

	private static final Map<String, Xmppvcard.XmppVCardDetail> VCARDS = new ConcurrentHashMap<>();

	private final XmppApiVCard api;
	private final List<XmppVCardHandler> handlers = new CopyOnWriteArrayList<>();

	XmppVCard(XmppApiVCard api) {
		this.api = api;
	}

	public void addHandler(XmppVCardHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(XmppVCardHandler handler) {
		handlers.remove(handler);
	}

	public void storeVCard(Xmppvcard.XmppVCardDetail detail) {
		String jid = api.getAccount().bareJid();
		detail.jid = jid;
		VCARDS.put(jid, detail);
	}

	public void fetchVCard(String jid) {
		String bare = Loopback.bare(jid);
		Loopback.post(() -> {
			Xmppvcard.XmppVCardEvents.VCardFetchedEvent event = new Xmppvcard.XmppVCardEvents.VCardFetchedEvent();
			event.jid = bare;
			Xmppvcard.XmppVCardDetail stored = VCARDS.get(bare);
			if (stored != null) {
				event.detail = stored;
			} else {
				event.detail.jid = bare;
			}
			for (XmppVCardHandler h : handlers) {
				h.onVCardFetched(this, event);
			}
		});
	}
}
