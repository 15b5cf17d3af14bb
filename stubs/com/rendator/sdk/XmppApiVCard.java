// Stand-in for the SDK: the vCard API of an XMPP account.
package com.rendator.sdk;

public class XmppApiVCard {

	private final XmppAccount account;

	private XmppApiVCard(XmppAccount account) {
		this.account = account;
	}

	public static XmppApiVCard get(XmppAccount account) {
		return account == null ? null : account.api(XmppApiVCard.class, () -> new XmppApiVCard(account));
	}

	public XmppAccount getAccount() {
		return account;
	}

	public XmppVCard newVCard() {
		return new XmppVCard(this);
	}
}
