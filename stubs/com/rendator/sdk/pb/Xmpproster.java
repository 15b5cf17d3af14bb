// Stand-in for the SDK: XMPP roster data and events, as plain classes.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/** Subscription states: 0 none, 1 to, 2 from, 3 both. */
public interface Xmpproster {

	class ResourceItem {
		public String resource = "";
		public int presenceType;
		public String presenceStatusText = "";
		public int userActivityGeneralType;
		public int userActivitySpecificType;
	}

	class RosterItem {
		public String address = "";
		public String displayName = "";
		public int subscription;
		public List<String> groups = new ArrayList<>();
		public List<ResourceItem> resourceList = new ArrayList<>();

		public int getResourceCount() {
			return resourceList.size();
		}
	}

	class XmppRosterEvents {

		/** The whole roster after a change. */
		public static class XmppRosterUpdateEvent {
			public List<RosterItem> rosterList = new ArrayList<>();
		}

		/** Someone (address) asks to see the account's presence. */
		public static class SubscriptionRequestEvent {
			public String address = "";
		}

		public static class ErrorEvent {
			public String address = "";
			public String errorText = "";
		}
	}
}
