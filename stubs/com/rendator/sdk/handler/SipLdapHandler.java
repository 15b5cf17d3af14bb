// Stand-in for the SDK: callbacks of the LDAP client.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipLdapApi;
import com.rendator.sdk.pb.Ldap;

public interface SipLdapHandler {

	void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent event);

	void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent event);

	void onError(SipLdapApi api, Ldap.onErrorEvent event);

	/** Empty bodies, so a subclass overrides only the events it needs. */
	class SipLdapHandlerAdapter implements SipLdapHandler {

		@Override
		public void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent event) {
		}

		@Override
		public void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent event) {
		}

		@Override
		public void onError(SipLdapApi api, Ldap.onErrorEvent event) {
		}
	}
}
