// Stand-in for the SDK: SIP instant messages of an account, delivered within this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipInstantMessageHandler;
import com.rendator.sdk.pb.Im;
import com.rendator.sdk.pb.Im.ImEvents;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A message to an address that belongs to a SIP account of this process (the sender's own
 * included) arrives there as an incoming message when that account accepts its MIME type, and the
 * sender gets 200 OK once it is accepted, else 415 or 480. A message to any other address is
 * reported sent without being carried anywhere.
 */
public class SipInstantMessageApi {

	/** MIME type codes of sendMessage and acceptMimeType. */
	public static final int MIME_TEXT_PLAIN = 1;
	public static final int MIME_TEXT_HTML = 2;

	private final SipAccount account;
	private final List<SipInstantMessageHandler> handlers = new CopyOnWriteArrayList<>();
	private final Set<String> acceptedMimeTypes = new CopyOnWriteArraySet<>();

	private SipInstantMessageApi(SipAccount account) {
		this.account = account;
	}

	public static SipInstantMessageApi get(SipAccount account) {
		return account == null ? null : account.api(SipInstantMessageApi.class, () -> new SipInstantMessageApi(account));
	}

	public SipAccount getAccount() {
		return account;
	}

	public void addHandler(SipInstantMessageHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(SipInstantMessageHandler handler) {
		handlers.remove(handler);
	}

	public void acceptMimeType(int mimeType) {
		acceptedMimeTypes.add(mimeName(mimeType));
	}

	public void acceptMimeType(String mimeType) {
		acceptedMimeTypes.add(mimeType);
	}

	private static String mimeName(int mimeType) {
		return mimeType == MIME_TEXT_HTML ? "text/html" : "text/plain";
	}

	public SipInstantMessage sendMessage(String to, String content, int mimeType, String messageType) {
		SipInstantMessage message = new SipInstantMessage(this);
		String mime = mimeName(mimeType);
		Loopback.postDelayed(() -> {
			SipAccount target = SipAccount.find(to);
			int code = 200;
			if (target != null) {
				SipInstantMessageApi targetApi = get(target);
				if (!targetApi.acceptedMimeTypes.contains(mime) || targetApi.handlers.isEmpty()) {
					code = targetApi.handlers.isEmpty() ? 480 : 415;
				} else {
					SipInstantMessage incoming = new SipInstantMessage(targetApi);
					ImEvents.IncomingInstantMessageEvent event = new ImEvents.IncomingInstantMessageEvent();
					event.from = from();
					event.content = content;
					event.mimeType = mime;
					event.messageType = messageType;
					for (SipInstantMessageHandler h : targetApi.handlers) {
						h.onIncomingInstantMessageEvent(incoming, event);
					}
					code = incoming.isAccepted() ? 200 : 488;
				}
			}
			if (code == 200) {
				ImEvents.OutgoingInstantMessageSuccessEvent success = new ImEvents.OutgoingInstantMessageSuccessEvent();
				success.signalingStatusCode = code;
				success.signalingResponseText = "OK";
				for (SipInstantMessageHandler h : handlers) {
					h.onOutgoingInstantMessageSuccessEvent(message, success);
				}
			} else {
				ImEvents.OutgoingInstantMessageFailureEvent failure = new ImEvents.OutgoingInstantMessageFailureEvent();
				failure.signalingStatusCode = code;
				failure.signalingResponseText = code == 480 ? "Temporarily Unavailable"
						: code == 415 ? "Unsupported Media Type" : "Not Acceptable Here";
				for (SipInstantMessageHandler h : handlers) {
					h.onOutgoingInstantMessageFailureEvent(message, failure);
				}
			}
		}, Loopback.ROUND_TRIP_MILLIS);
		return message;
	}

	/** Non-zero intervals mean composing (state 2), zero means idle (state 1). */
	public SipInstantMessage sendComposingMessage(String to, int mimeType, int refreshInterval, int idleInterval) {
		SipInstantMessage message = new SipInstantMessage(this);
		int state = (refreshInterval != 0 || idleInterval != 0) ? 2 : 1;
		Loopback.post(() -> {
			SipAccount target = SipAccount.find(to);
			if (target != null) {
				SipInstantMessageApi targetApi = get(target);
				SipInstantMessage incoming = new SipInstantMessage(targetApi);
				ImEvents.IsComposingMessageEvent event = new ImEvents.IsComposingMessageEvent();
				event.from = from();
				event.isComposingMessageState = state;
				for (SipInstantMessageHandler h : targetApi.handlers) {
					h.onIsComposingMessageEvent(incoming, event);
				}
			}
			ImEvents.IsComposingMessageSuccessEvent success = new ImEvents.IsComposingMessageSuccessEvent();
			for (SipInstantMessageHandler h : handlers) {
				h.onIsComposingMessageSuccessEvent(message, success);
			}
		});
		return message;
	}

	private Im.NameAddress from() {
		Im.NameAddress from = new Im.NameAddress();
		from.address = "sip:" + account.address();
		from.displayName = account.getSettings().displayName;
		return from;
	}
}
