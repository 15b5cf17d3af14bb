// Stand-in for the SDK: the in-process loop that hands every callback to the app's handlers.
package com.rendator.sdk;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Nothing here leaves this machine: every account, chat, room, transfer and sync store lives in
 * this process, and callbacks run one after another on a single background thread.
 */
final class Loopback {

	private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "rendator-sdk");
		t.setDaemon(true);
		return t;
	});
	/** A server's answer to a sent message comes back after one network round trip. */
	static final long ROUND_TRIP_MILLIS = 100;
	private static final AtomicInteger HANDLES = new AtomicInteger(1);
	private static final AtomicLong REQUESTS = new AtomicLong(1);

	private Loopback() {
	}

	static int nextHandle() {
		return HANDLES.getAndIncrement();
	}

	static long nextRequestId() {
		return REQUESTS.getAndIncrement();
	}

	static void post(Runnable task) {
		postDelayed(task, 0);
	}

	/** Runs the task on the same thread as post(), after the given delay. */
	static void postDelayed(Runnable task, long delayMillis) {
		EXECUTOR.schedule(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				Log.e("RendatorSdk", "handler threw: " + e);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * "sip:Ann@host:5060/res" gives "ann@host": scheme, resource and port dropped, lower case.
	 */
	static String bare(String address) {
		if (address == null) {
			return "";
		}
		String a = address.trim();
		int colon = a.indexOf(':');
		if (colon >= 0 && colon < a.indexOf('@')) {
			a = a.substring(colon + 1);
		}
		int slash = a.indexOf('/');
		if (slash >= 0) {
			a = a.substring(0, slash);
		}
		int at = a.indexOf('@');
		int port = a.lastIndexOf(':');
		if (at >= 0 && port > at) {
			a = a.substring(0, port);
		}
		return a.toLowerCase(Locale.ROOT);
	}

	static String domainOf(String domain) {
		if (domain == null) {
			return "";
		}
		int port = domain.lastIndexOf(':');
		return (port >= 0 ? domain.substring(0, port) : domain).toLowerCase(Locale.ROOT);
	}
}
