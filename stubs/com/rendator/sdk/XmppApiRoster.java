// Stand-in for the SDK: the roster API of an XMPP account.
package com.rendator.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiRoster {

	private final XmppAccount account;
	/** The rosters created for this account, told of the subscription requests it receives. */
	final List<XmppRoster> rosters = new CopyOnWriteArrayList<>();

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
		XmppRoster roster = new XmppRoster(this);
		rosters.add(roster);
		return roster;
	}
}
