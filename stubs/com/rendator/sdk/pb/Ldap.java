// Stand-in for the SDK: LDAP client settings and events, as plain classes.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public interface Ldap {

	enum LdapState { Disconnected, Connecting, Connected }

	enum LdapErrorType { NoError, LdapConnectionError, LdapSearchError, LdapNoResults }

	enum LdapEncryption { None, Starttls, Ldaps }

	enum LdapCertStrategy { Demand, Hard, Allow, Never }

	enum LdapSearchScope { Base, OneLevel, SubTree, Children }

	class LdapClientSettings {
		public String userName = "";
		public String password = "";
		public String serverUrl = "";
		public LdapEncryption encryption = LdapEncryption.None;
		public LdapCertStrategy certStrategy = LdapCertStrategy.Hard;
		public int connectionTimeout;
	}

	/** For each contact field, the directory attribute that holds it. */
	class LdapDataMap {
		public String displayName = "";
		public String firstName = "";
		public String lastName = "";
		public String softphone = "";
		public String jobTitle = "";
		public String department = "";
		public String city = "";
		public String workPhone = "";
		public String officePhone = "";
		public String homePhone = "";
		public String mobilePhone = "";
		public String email = "";
		public String jabber = "";

		public void setDisplayName(String v) { displayName = v; }
		public void setFirstName(String v) { firstName = v; }
		public void setLastName(String v) { lastName = v; }
		public void setSoftphone(String v) { softphone = v; }
		public void setJobTitle(String v) { jobTitle = v; }
		public void setDepartment(String v) { department = v; }
		public void setCity(String v) { city = v; }
		public void setWorkPhone(String v) { workPhone = v; }
		public void setOfficePhone(String v) { officePhone = v; }
		public void setHomePhone(String v) { homePhone = v; }
		public void setMobilePhone(String v) { mobilePhone = v; }
		public void setEmail(String v) { email = v; }
		public void setJabber(String v) { jabber = v; }
	}

	/** One directory entry, with the fields of LdapDataMap; missing values are empty. */
	class LdapDataEntry {
		public String displayName = "";
		public String firstName = "";
		public String lastName = "";
		public String softphone = "";
		public String jobTitle = "";
		public String department = "";
		public String city = "";
		public String workPhone = "";
		public String officePhone = "";
		public String homePhone = "";
		public String mobilePhone = "";
		public String email = "";
		public String jabber = "";
	}

	class onStateChangedEvent {
		public LdapState ldapState = LdapState.Disconnected;
	}

	class onLdapDataEvent {
		public List<LdapDataEntry> dataEntry = new ArrayList<>();
	}

	class onErrorEvent {
		public LdapErrorType errorType = LdapErrorType.NoError;
	}
}
