// Stand-in for the SDK: an XMPP file transfer, carried within this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppFileTransferHandler;
import com.rendator.sdk.pb.Xmppfiletransfer;
import com.rendator.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A file that does not exist ends as a bad file. To a connected account of this process that
 * handles file transfers, the files are offered as an incoming transfer; once its items are
 * accepted and the transfer accepted, each file is copied to where the receiver asked, with
 * progress on both sides. To any other address the existing files are reported sent in full.
 */
public class XmppFileTransfer {

	private final int handle = Loopback.nextHandle();
	private final XmppApiFileTransfer api;
	private final List<String> participants = new ArrayList<>();
	private final Map<Integer, XmppFileTransferItem> items = new LinkedHashMap<>();
	/** For a received transfer, the sending one; for a sent transfer, the receiving one. */
	private XmppFileTransfer peer;
	private boolean ended;

	XmppFileTransfer(XmppApiFileTransfer api, XmppFileTransfer peer) {
		this.api = api;
		this.peer = peer;
	}

	public int handle() {
		return handle;
	}

	public XmppApiFileTransfer getApi() {
		return api;
	}

	public void addParticipant(String jid) {
		participants.add(Loopback.bare(jid));
	}

	public XmppFileTransferItem newXmppFileTransferItem(File file) {
		XmppFileTransferItem item = new XmppFileTransferItem(this, Loopback.nextHandle(), file, file.getName(), file.length());
		synchronized (items) {
			items.put(item.handle, item);
		}
		return item;
	}

	public XmppFileTransferItem getXmppFileTransferItem(int itemHandle) {
		synchronized (items) {
			return items.get(itemHandle);
		}
	}

	private List<XmppFileTransferItem> items() {
		synchronized (items) {
			return new ArrayList<>(items.values());
		}
	}

	private void emit(java.util.function.Consumer<XmppFileTransferHandler> call) {
		for (XmppFileTransferHandler h : api.getHandlers()) {
			call.accept(h);
		}
	}

	XmppFileTransferItem receivedItem(XmppFileTransferItem sent) {
		if (peer == null) {
			return null;
		}
		for (XmppFileTransferItem item : peer.items()) {
			if (item.peer == sent) {
				return item;
			}
		}
		return null;
	}

	/** The transfer is negotiated with the far end, which takes a network round trip. */
	public void start() {
		Loopback.postDelayed(() -> {
			XmppAccount account = api.getAccount();
			XmppFileTransferEvents.NewFileTransferEvent outgoing = new XmppFileTransferEvents.NewFileTransferEvent();
			outgoing.fileTransferType = 1210;
			outgoing.remoteAddress = participants.isEmpty() ? "" : participants.get(0);
			for (XmppFileTransferItem item : items()) {
				outgoing.fileItemsList.add(detail(item));
			}
			emit(h -> h.onNewFileTransferEvent(this, outgoing));
			if (!account.isConnected()) {
				for (XmppFileTransferItem item : items()) {
					endItem(item, 1360);
				}
				return;
			}
			for (XmppFileTransferItem item : items()) {
				if (!item.file.isFile()) {
					endItem(item, 1350);
				}
			}
			XmppAccount target = participants.isEmpty() ? null : XmppAccount.findConnected(participants.get(0));
			XmppApiFileTransfer targetApi = target == null ? null : XmppApiFileTransfer.get(target);
			if (targetApi == null || targetApi.getHandlers().isEmpty()) {
				for (XmppFileTransferItem item : items()) {
					if (!item.ended) {
						progress(item, 100);
						endItem(item, 1300);
					}
				}
				return;
			}
			XmppFileTransfer incoming = new XmppFileTransfer(targetApi, this);
			peer = incoming;
			XmppFileTransferEvents.NewFileTransferEvent offer = new XmppFileTransferEvents.NewFileTransferEvent();
			offer.fileTransferType = 1200;
			offer.remoteAddress = account.bareJid();
			offer.remoteDisplayName = account.getSettings().username;
			for (XmppFileTransferItem item : items()) {
				if (item.ended) {
					continue;
				}
				XmppFileTransferItem received = new XmppFileTransferItem(incoming, Loopback.nextHandle(), null, item.remoteName, item.size);
				received.peer = item;
				incoming.items.put(received.handle, received);
				offer.fileItemsList.add(detail(received));
			}
			if (incoming.items.isEmpty()) {
				return;
			}
			incoming.emit(h -> h.onNewFileTransferEvent(incoming, offer));
		}, Loopback.ROUND_TRIP_MILLIS);
	}

	private static Xmppfiletransfer.XmppFileTransferItemDetail detail(XmppFileTransferItem item) {
		Xmppfiletransfer.XmppFileTransferItemDetail detail = new Xmppfiletransfer.XmppFileTransferItemDetail();
		detail.fileTransferItemHandle = item.handle;
		detail.remotefileName = item.remoteName;
		detail.fileSizeBytes = item.size;
		return detail;
	}

	/** On a received transfer: copies every accepted item, the data coming after a round trip; the others are ended. */
	public void accept() {
		Loopback.postDelayed(() -> {
			for (XmppFileTransferItem item : items()) {
				if (item.ended) {
					continue;
				}
				if (!item.accepted || item.peer == null) {
					endItem(item, 1330);
					if (item.peer != null) {
						item.peer.transfer.endItem(item.peer, 1340);
					}
					continue;
				}
				int reason = copy(item);
				endItem(item, reason);
				item.peer.transfer.endItem(item.peer, reason);
			}
		}, Loopback.ROUND_TRIP_MILLIS);
	}

	private int copy(XmppFileTransferItem item) {
		File source = item.peer.file;
		if (source == null || !source.isFile()) {
			return 1350;
		}
		File parent = item.file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		long total = Math.max(source.length(), 1);
		long done = 0;
		int lastPercent = -1;
		byte[] buffer = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(item.file)) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				int percent = (int) (done * 100 / total);
				if (percent != lastPercent && percent < 100) {
					lastPercent = percent;
					progress(item, percent);
					item.peer.transfer.progress(item.peer, percent);
				}
			}
		} catch (IOException e) {
			XmppFileTransferEvents.ErrorEvent error = new XmppFileTransferEvents.ErrorEvent();
			error.errorText = e.toString();
			emit(h -> h.onErrorEvent(this, error));
			return 1320;
		}
		progress(item, 100);
		item.peer.transfer.progress(item.peer, 100);
		return 1300;
	}

	/** On a received transfer: declines every item not yet ended. */
	public void reject() {
		Loopback.post(() -> {
			for (XmppFileTransferItem item : items()) {
				if (!item.ended) {
					endItem(item, 1330);
					if (item.peer != null) {
						item.peer.transfer.endItem(item.peer, 1340);
					}
				}
			}
		});
	}

	public void end() {
		Loopback.post(() -> {
			for (XmppFileTransferItem item : items()) {
				if (!item.ended) {
					endItem(item, 1330);
					XmppFileTransferItem other = item.peer != null ? item.peer : receivedItem(item);
					if (other != null) {
						other.transfer.endItem(other, 1340);
					}
				}
			}
			finish(1330);
		});
	}

	void progress(XmppFileTransferItem item, int percent) {
		XmppFileTransferEvents.FileTransferItemProgressEvent event = new XmppFileTransferEvents.FileTransferItemProgressEvent();
		event.fileTransferItemHandle = item.handle;
		event.percent = percent;
		emit(h -> h.onFileTransferItemProgressEvent(this, event));
	}

	/** Runs on the callback thread; the transfer ends with its last item. */
	void endItem(XmppFileTransferItem item, int reason) {
		if (item.ended) {
			return;
		}
		item.ended = true;
		XmppFileTransferEvents.FileTransferItemEndedEvent event = new XmppFileTransferEvents.FileTransferItemEndedEvent();
		event.fileTransferItemHandle = item.handle;
		event.endReason = reason;
		emit(h -> h.onFileTransferItemEndedEvent(this, event));
		for (XmppFileTransferItem other : items()) {
			if (!other.ended) {
				return;
			}
		}
		finish(reason);
	}

	private void finish(int reason) {
		if (ended) {
			return;
		}
		ended = true;
		XmppFileTransferEvents.FileTransferEndedEvent event = new XmppFileTransferEvents.FileTransferEndedEvent();
		event.endReason = reason;
		emit(h -> h.onFileTransferEndedEvent(this, event));
	}
}
