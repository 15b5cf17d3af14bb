// Stand-in for the SDK: the roster API of an XMPP account.
package com.rendator.sdk;

public class XmppApiRoster {

	private final XmppAccount account;

	private XmppApiRoster(XmppAccount account) {
		this.account = account;
	}

	public static XmppApiRoster get(XmppAccount account) {
		return account == null ? null : account.api(XmppApiRoster.class, () -> new XmppApiRoster(account));
	}

	public XmppAccount getAccount() {
		return account;
	}

	public XmppRoster createRoster() {
		return new XmppRoster(this);
	}
}
