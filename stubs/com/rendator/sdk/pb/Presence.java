// Stand-in for the SDK: SIP presence events, as plain classes.
package com.rendator.sdk.pb;

/** Presence types and activities are numbered as in XMPP roster resource items (Xmpproster.ResourceItem). */
public interface Presence {

	class PresenceEvents {

		/** What the far end at address (user@host) published. */
		public static class PresenceChangedEvent {
			public String address = "";
			public int presenceType;
			public int userActivityGeneralType;
			public String presenceStatusText = "";
		}
	}
}
