// Stand-in for the SDK: the phone that the SDK's APIs hang from.
package com.rendator.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each phone-wide API, created on first use.
 */
public class SipPhone {

	private final Map<Class<?>, Object> apis = new HashMap<>();

	/** Whether the device has a data network now; accounts neither register nor stay registered without one. */
	protected boolean networkUp() {
		return true;
	}

	@SuppressWarnings("unchecked")
	synchronized <T> T api(Class<T> type, java.util.function.Supplier<T> create) {
		Object api = apis.get(type);
		if (api == null) {
			api = create.get();
			apis.put(type, api);
		}
		return (T) api;
	}
}
