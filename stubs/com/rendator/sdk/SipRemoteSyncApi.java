// Stand-in for the SDK: creates remote sync connections.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipRemoteSyncHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipRemoteSyncApi {

	private final List<SipRemoteSync> syncs = new CopyOnWriteArrayList<>();

	public static SipRemoteSyncApi get(SipPhone phone) {
		return phone.api(SipRemoteSyncApi.class, SipRemoteSyncApi::new);
	}

	public SipRemoteSync Create(SipRemoteSyncHandler handler) {
		SipRemoteSync sync = new SipRemoteSync(handler);
		syncs.add(sync);
		return sync;
	}

	/**
	 * Drops the connection made with this handler; it gets no more events.
	 */
	public void removeHandler(SipRemoteSyncHandler handler) {
		for (SipRemoteSync sync : syncs) {
			if (sync.handler == handler) {
				sync.handler = null;
				syncs.remove(sync);
			}
		}
	}
}
