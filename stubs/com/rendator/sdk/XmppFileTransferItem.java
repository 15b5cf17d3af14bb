// Stand-in for the SDK: one file of an XMPP file transfer.
package com.rendator.sdk;

import java.io.File;

public class XmppFileTransferItem {

	final int handle;
	final XmppFileTransfer transfer;
	/** The local file: the one sent, or where a received file is written. */
	File file;
	final String remoteName;
	final long size;
	/** The sending side's item, for a received item. */
	XmppFileTransferItem peer;
	boolean accepted;
	boolean rejected;
	boolean ended;

	XmppFileTransferItem(XmppFileTransfer transfer, int handle, File file, String remoteName, long size) {
		this.transfer = transfer;
		this.handle = handle;
		this.file = file;
		this.remoteName = remoteName;
		this.size = size;
	}

	public int handle() {
		return handle;
	}

	/** Accepts a received file, to be written to the given file when the transfer is accepted. */
	public void acceptItem(File target) {
		Loopback.post(() -> {
			file = target;
			accepted = true;
		});
	}

	public void rejectItem() {
		Loopback.post(() -> {
			rejected = true;
			transfer.endItem(this, 1330);
			if (peer != null) {
				peer.transfer.endItem(peer, 1340);
			}
		});
	}

	public void cancelItem(String reason, int code) {
		Loopback.post(() -> {
			transfer.endItem(this, 1330);
			if (peer != null) {
				peer.transfer.endItem(peer, 1340);
			}
			XmppFileTransferItem received = transfer.receivedItem(this);
			if (received != null) {
				received.transfer.endItem(received, 1340);
			}
		});
	}
}
