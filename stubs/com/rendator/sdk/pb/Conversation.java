// Stand-in for the SDK: call (conversation) events and statistics, as plain classes.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public interface Conversation {

	/** conversationState values of ConversationStateChangedEvent. */
	int STATE_LOCAL_ORIGINATED = 1;
	int STATE_REMOTE_ORIGINATED = 2;
	int STATE_REMOTE_RINGING = 3;
	int STATE_LOCAL_RINGING = 4;
	int STATE_CONNECTED = 5;
	int STATE_ENDED = 6;

	/** endReason values of ConversationEndedEvent. */
	int END_REASON_LOCAL_HANGUP = 1;
	int END_REASON_REMOTE_HANGUP = 2;
	int END_REASON_REJECTED = 3;
	int END_REASON_TRANSFERRED = 4;

	class ConversationEvents {

		public static class NewConversationEvent {
			public boolean incoming;
			public String remoteAddress = "";
			public String remoteDisplayName = "";
			public boolean video;
		}

		public static class ConversationStateChangedEvent {
			public int conversationState;
			public int statusCode;
			public String statusText = "";
			public boolean localHold;
			public boolean remoteHold;
		}

		public static class ConversationEndedEvent {
			public int endReason;
			public int signalingStatusCode;
			public String signalingResponseText = "";
		}
	}

	class ConversationStatistics {
		public final Nano nano = new Nano();
		public final AudioStatistics audio = new AudioStatistics();
		/** Time connected, in milliseconds, held time included. */
		public long connectedMillis;
		public final List<VideoStatistics> videoChannels = new ArrayList<>();

		/** The raw statistics message. */
		public static class Nano {
			public int callQuality;
		}

		public Nano getNano() {
			return nano;
		}

		public int getVideoChannelsCount() {
			return videoChannels.size();
		}

		public VideoStatistics getVideoChannels(int index) {
			return videoChannels.get(index);
		}

		public AudioStatistics getAudio() {
			return audio;
		}

		public static class AudioStatistics {
			public String codecName = "";
			public int clockRate;
			public long packetsSent;
			public long packetsReceived;
			public long packetsLost;
			public int jitterMillis;
			public int roundTripMillis;
		}

		public static class VideoStatistics {
			public final Codec encoder = new Codec();
			public final Codec decoder = new Codec();

			public Codec getEncoder() {
				return encoder;
			}

			public Codec getDecoder() {
				return decoder;
			}
		}

		public static class Codec {
			public int width;
			public int height;

			public int getWidth() {
				return width;
			}

			public int getHeight() {
				return height;
			}
		}
	}
}
