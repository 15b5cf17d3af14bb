// Stand-in for the SDK: push-to-talk services, run within this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.CpPushToTalkHandler;
import com.rendator.sdk.pb.PushToTalk;
import com.rendator.sdk.pb.nano.Pushtotalk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Services are created, configured, started and shut down here; no packet is sent. The other
 * started services of this process are the endpoints a service discovers, and a session to an
 * identity or channel of one of them reaches it as an incoming call.
 */
public class CpPushToTalkApi {

	private final List<CpPushToTalkHandler> handlers = new CopyOnWriteArrayList<>();
	final Map<Integer, PushToTalk.PushToTalkServiceSettings> services = new ConcurrentHashMap<>();
	final Map<Integer, Boolean> started = new ConcurrentHashMap<>();

	public static CpPushToTalkApi get(SipPhone phone) {
		return phone.api(CpPushToTalkApi.class, CpPushToTalkApi::new);
	}

	public void addHandler(CpPushToTalkHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(CpPushToTalkHandler handler) {
		handlers.remove(handler);
	}

	List<CpPushToTalkHandler> handlers() {
		return handlers;
	}

	public int createPttService() {
		int handle = Loopback.nextHandle();
		services.put(handle, new PushToTalk.PushToTalkServiceSettings());
		return handle;
	}

	public void configureService(int serviceHandle, PushToTalk.PushToTalkServiceSettings settings) {
		if (services.containsKey(serviceHandle)) {
			services.put(serviceHandle, settings);
		}
	}

	public void startService(int serviceHandle) {
		Loopback.post(() -> {
			if (!services.containsKey(serviceHandle)) {
				return;
			}
			started.put(serviceHandle, true);
			int others = 0;
			for (int handle : started.keySet()) {
				if (handle != serviceHandle) {
					others++;
				}
			}
			Pushtotalk.PushToTalkEvents.PttServiceStartedEvent nano = new Pushtotalk.PushToTalkEvents.PttServiceStartedEvent();
			nano.endpointsDiscovered = others;
			nano.discoveryRequestsSent = 1;
			nano.discoveryResponsesReceived = others;
			PushToTalk.PushToTalkEvents.PttServiceStartedEvent event = new PushToTalk.PushToTalkEvents.PttServiceStartedEvent(nano);
			for (CpPushToTalkHandler h : handlers) {
				h.onPttServiceStarted(serviceHandle, event);
			}
		});
	}

	public void shutdownService(int serviceHandle) {
		services.remove(serviceHandle);
		started.remove(serviceHandle);
	}

	public CpPushToTalk createPttSession(int serviceHandle) {
		return new CpPushToTalk(this, serviceHandle);
	}

	/** Another started service that has the identity among its local ones, or 0. */
	int serviceOf(Pushtotalk.PttIdentity identity, int except) {
		for (int handle : started.keySet()) {
			PushToTalk.PushToTalkServiceSettings settings = services.get(handle);
			if (handle == except || settings == null) {
				continue;
			}
			for (Pushtotalk.PttIdentity local : settings.getNano().localIdentities) {
				if (local.identityType == identity.identityType && Loopback.bare(local.userName).equals(Loopback.bare(identity.userName))) {
					return handle;
				}
			}
		}
		return 0;
	}
}
