// Stand-in for the SDK: callbacks of XMPP file transfers.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppFileTransfer;
import com.rendator.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

public interface XmppFileTransferHandler {

	void onNewFileTransferEvent(XmppFileTransfer transfer, XmppFileTransferEvents.NewFileTransferEvent event);

	void onFileTransferEndedEvent(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferEndedEvent event);

	void onFileTransferItemEndedEvent(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemEndedEvent event);

	void onFileTransferItemProgressEvent(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemProgressEvent event);

	void onErrorEvent(XmppFileTransfer transfer, XmppFileTransferEvents.ErrorEvent event);
}
