// Stand-in for the SDK: vCard data and events, as plain classes.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public interface Xmppvcard {

	class XmppVCardDetail {
		public String jid = "";
		public String formattedname = "";
		public Name name = new Name();
		public Organization organization = new Organization();
		public List<Telephone> telephoneListList = new ArrayList<>();
		public List<Email> emailListList = new ArrayList<>();
		public String url = "";
		public String cpCollab = "";
		public String cpsoftphone = "";
		public Photo photo;

		/** The detail is its own message: there is no separate wire form here. */
		public XmppVCardDetail getNano() {
			return this;
		}

		public static class Name {
			public String family = "";
			public String given = "";
			public String middle = "";
		}

		public static class Organization {
			public String name = "";
			public List<String> units = new ArrayList<>();

			/** Null past the end, as the other SDK lists do. */
			public String getUnits(int index) {
				return index >= 0 && index < units.size() ? units.get(index) : null;
			}
		}

		public static class Telephone {
			public String number = "";
			public boolean home;
			public boolean work;
			public boolean voice;
			public boolean fax;
			public boolean pager;
			public boolean cell;
			public boolean video;
			public boolean bbs;
			public boolean modem;
			public boolean isdn;
			public boolean pcs;
			public boolean pref;
		}

		public static class Email {
			public String userid = "";
			public boolean home;
			public boolean work;
			public boolean internet;
			public boolean x400;
			public boolean pref;
		}

		public static class Photo {
			public String type = "";
			public byte[] binval;
		}
	}

	class XmppVCardEvents {

		public static class VCardFetchedEvent {
			public String jid = "";
			public XmppVCardDetail detail = new XmppVCardDetail();
		}
	}
}
