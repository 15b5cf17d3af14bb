// Stand-in for the SDK: the conference (VCCS) account API; its link-parsing result, and the
// settings of the user's own conference, which the conference server keeps (here, in this process).
package com.rendator.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipVccsAccountApi {

	public static class CrackVCCSURLResult {
		public String outWebSocketURL = "";
		public String outServerName = "";
		public String outConferenceCode = "";
	}

	/** The settings of one user's conference; a new conference has no PINs and no moderation. */
	public static class ConferenceSettings {
		public String participantPin = "";
		public String moderatorPin = "";
		public boolean moderated;
		public int overrunMinutes;

		ConferenceSettings copy() {
			ConferenceSettings c = new ConferenceSettings();
			c.participantPin = participantPin;
			c.moderatorPin = moderatorPin;
			c.moderated = moderated;
			c.overrunMinutes = overrunMinutes;
			return c;
		}
	}

	public interface ConferenceSettingsHandler {
		void onConferenceSettings(ConferenceSettings settings);
	}

	private static final Map<String, ConferenceSettings> CONFERENCES = new ConcurrentHashMap<>();

	/** Answers the user's conference settings after a round trip. */
	public static void queryConferenceSettings(String user, ConferenceSettingsHandler handler) {
		String key = Loopback.bare(user);
		Loopback.postDelayed(() -> {
			ConferenceSettings kept = CONFERENCES.get(key);
			handler.onConferenceSettings(kept == null ? new ConferenceSettings() : kept.copy());
		}, Loopback.ROUND_TRIP_MILLIS);
	}

	/** Keeps the user's conference settings and answers them after a round trip. */
	public static void setConferenceSettings(String user, ConferenceSettings settings, ConferenceSettingsHandler handler) {
		String key = Loopback.bare(user);
		ConferenceSettings kept = settings.copy();
		Loopback.postDelayed(() -> {
			CONFERENCES.put(key, kept);
			handler.onConferenceSettings(kept.copy());
		}, Loopback.ROUND_TRIP_MILLIS);
	}
}
