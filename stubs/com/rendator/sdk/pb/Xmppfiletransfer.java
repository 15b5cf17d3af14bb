// Stand-in for the SDK: XMPP file transfer events, as plain classes.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfer types: 1200 incoming, 1210 outgoing. End reasons: 1300 complete, 1310 interrupted,
 * 1320 failed, 1330 local cancel, 1340 remote cancel, 1350 bad file, 1360 bad connection,
 * 1399 unknown.
 */
public interface Xmppfiletransfer {

	class XmppFileTransferItemDetail {
		public int fileTransferItemHandle;
		public String remotefileName = "";
		public long fileSizeBytes;
	}

	class XmppFileTransferEvents {

		public static class NewFileTransferEvent {
			public int fileTransferType;
			public String remoteAddress = "";
			public String remoteDisplayName = "";
			public List<XmppFileTransferItemDetail> fileItemsList = new ArrayList<>();
		}

		public static class FileTransferEndedEvent {
			public int endReason;
		}

		public static class FileTransferItemEndedEvent {
			public int fileTransferItemHandle;
			public int endReason;
		}

		public static class FileTransferItemProgressEvent {
			public int fileTransferItemHandle;
			public int percent;
		}

		public static class ErrorEvent {
			public String errorText = "";
		}
	}
}
