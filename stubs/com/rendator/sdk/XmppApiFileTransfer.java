// Stand-in for the SDK: XMPP file transfers of an account.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppFileTransferHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiFileTransfer {

	private final XmppAccount account;
	private final List<XmppFileTransferHandler> handlers = new CopyOnWriteArrayList<>();

	private XmppApiFileTransfer(XmppAccount account) {
		this.account = account;
	}

	public static XmppApiFileTransfer get(XmppAccount account) {
		return account.api(XmppApiFileTransfer.class, () -> new XmppApiFileTransfer(account));
	}

	public XmppAccount getAccount() {
		return account;
	}

	public List<XmppFileTransferHandler> getHandlers() {
		return handlers;
	}

	public void addHandler(XmppFileTransferHandler handler) {
		handlers.add(handler);
	}

	public void removeHandler(XmppFileTransferHandler handler) {
		handlers.remove(handler);
	}

	public XmppFileTransfer newXmppFileTransfer() {
		return new XmppFileTransfer(this, null);
	}
}
