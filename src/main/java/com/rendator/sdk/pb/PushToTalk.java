/*
 * Wraps Pushtotalk nano messages in classes that each hold one message reference, with fluent
 * setters and plain getters. Settings and identities are built by chaining setters, and getNano
 * then hands out the underlying message. Setters write straight into that shared message, so a
 * wrapper built from an existing message, or returned by a getter, edits the same message. String
 * setters on the identity, range and settings wrappers turn null into an empty string. Repeated
 * fields are arrays that are replaced whole on each add or set.
 */
package com.rendator.sdk.pb;

import com.rendator.sdk.pb.nano.Pushtotalk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface PushToTalk {

	/**
	 * Plain int codes grouped by prefix; no setter or getter here checks stored values against
	 * them.
	 */
	public final static int PttIdentityType_SIP = 0;
	public final static int PttIdentityType_XMPP = 1;

	public final static int PttSessionError_SetupTimeout = 0;
	public final static int PttSessionError_ConnectionTimeout = 1;
	public final static int PttSessionError_CallOverride = 2;
	public final static int PttSessionError_ChannelOverride = 3;
	public final static int PttSessionError_OfferResponseTimeout = 4;

	public final static int PttSessionState_Idle = 0;
	public final static int PttSessionState_Initiated = 1;
	public final static int PttSessionState_Active = 2;
	public final static int PttSessionState_Talking = 3;
	public final static int PttSessionState_Ending = 4;

	/**
	 * Holds a start and an end address as strings, with no parsing and no check that start comes
	 * before end.
	 */
	public static class PushToTalkIpAddressRange {
		private Pushtotalk.PushToTalkIpAddressRange nano;

		/**
		 * Keeps the given message itself rather than a copy, so changes through this wrapper and
		 * through other holders of the message are shared.
		 */
		public PushToTalkIpAddressRange(Pushtotalk.PushToTalkIpAddressRange nano) {
			this.nano = nano;
		}

		public PushToTalkIpAddressRange() {
			this.nano = new Pushtotalk.PushToTalkIpAddressRange();
		}

		public Pushtotalk.PushToTalkIpAddressRange getNano() {
			return nano;
		}

		public PushToTalkIpAddressRange setIpAddrStart(String ipAddrStart) {
			// Null becomes an empty string, so code reading getNano never finds null in this
			// field.
			if (ipAddrStart == null) {
				this.nano.ipAddrStart = new String("");
			} else {
				this.nano.ipAddrStart = ipAddrStart;
			}
			return this;
		}

		public PushToTalkIpAddressRange setIpAddrEnd(String ipAddrEnd) {
			if (ipAddrEnd == null) {
				this.nano.ipAddrEnd = new String("");
			} else {
				this.nano.ipAddrEnd = ipAddrEnd;
			}
			return this;
		}

		public String getIpAddrStart() {
			return this.nano.ipAddrStart;
		}

		public String getIpAddrEnd() {
			return this.nano.ipAddrEnd;
		}

	}

	public static class PttIdentity {
		private Pushtotalk.PttIdentity nano;

		public PttIdentity(Pushtotalk.PttIdentity nano) {
			this.nano = nano;
		}

		public PttIdentity() {
			this.nano = new Pushtotalk.PttIdentity();
		}

		public Pushtotalk.PttIdentity getNano() {
			return this.nano;
		}

		/**
		 * Stores any int unchecked, including values outside the PttIdentityType constants.
		 */
		public PttIdentity setIdentityType(int identityType) {
			this.nano.identityType = identityType;
			return this;
		}

		public PttIdentity setUserName(String userName) {
			if (userName == null) {
				this.nano.userName = new String("");
			} else {
				this.nano.userName = userName;
			}
			return this;
		}

		public PttIdentity setDisplayName(String displayName) {
			if (displayName == null) {
				this.nano.displayName = new String("");
			} else {
				this.nano.displayName = displayName;
			}
			return this;
		}
		
		public int getIdentityType() {
			return this.nano.identityType;
		}

		public String getUserName() {
			return this.nano.userName;
		}

		public String getDisplayName() {
			return this.nano.displayName;
		}

	}

	public static class PushToTalkServiceSettings {
		private Pushtotalk.PushToTalkServiceSettings nano;

		/**
		 * Like the other message constructors, this wraps without copying; the no-argument
		 * constructor below starts from a fresh message.
		 */
		public PushToTalkServiceSettings(Pushtotalk.PushToTalkServiceSettings nano) {
			this.nano = nano;
		}

		public PushToTalkServiceSettings() {
			this.nano = new Pushtotalk.PushToTalkServiceSettings();
		}

		public Pushtotalk.PushToTalkServiceSettings getNano() {
			return this.nano;
		}

		public PushToTalkServiceSettings setSenderIdentity(PttIdentity senderIdentity) {
			// A null argument throws NullPointerException here. The settings keep the identity's
			// own message, so later setters on that PttIdentity also change the sender stored
			// here.
			this.nano.senderIdentity = senderIdentity.getNano();
			return this;
		}

		/**
		 * Throws before touching the array, so a rejected call leaves the identities unchanged.
		 */
		public PushToTalkServiceSettings addLocalIdentities(PttIdentity localIdentities) {
			if (localIdentities == null) {
				throw new NullPointerException();
			}
			// Arrays have a fixed length, so each add copies into a list and builds a new array
			// one longer. For example, 2 identities give a new array of 3, and any array fetched
			// earlier from getNano keeps the old 2.
			List<Pushtotalk.PttIdentity> newList = new ArrayList<Pushtotalk.PttIdentity>(
					Arrays.asList(this.nano.localIdentities));
			newList.add(localIdentities.getNano());
			this.nano.localIdentities = newList.toArray(new Pushtotalk.PttIdentity[newList.size()]);
			return this;
		}

		public PushToTalkServiceSettings setLocalIdentities(int index, PttIdentity localIdentities) {
			if (localIdentities == null) {
				throw new NullPointerException();
			}
			List<Pushtotalk.PttIdentity> newList = new ArrayList<Pushtotalk.PttIdentity>(
					Arrays.asList(this.nano.localIdentities));
			// Replaces an existing slot only: an index outside 0 to size minus 1 makes
			// ArrayList.set throw IndexOutOfBoundsException, and the array never grows.
			newList.set(index, localIdentities.getNano());
			this.nano.localIdentities = newList.toArray(new Pushtotalk.PttIdentity[newList.size()]);
			return this;
		}

		public PushToTalkServiceSettings clearLocalIdentities() {
			// An empty array rather than null keeps the later Arrays.asList calls and length reads
			// from throwing.
			this.nano.localIdentities = new Pushtotalk.PttIdentity[0];
			return this;
		}

		public PushToTalkServiceSettings setMulticastAddress(String multicastAddress) {
			if (multicastAddress == null) {
				this.nano.multicastAddress = new String("");
			} else {
				this.nano.multicastAddress = multicastAddress;
			}
			return this;
		}

		/**
		 * Ports are stored as given, with no range or zero check.
		 */
		public PushToTalkServiceSettings setMulticastPort(int multicastPort) {
			this.nano.multicastPort = multicastPort;
			return this;
		}

		public PushToTalkServiceSettings setUnicastPort(int unicastPort) {
			this.nano.unicastPort = unicastPort;
			return this;
		}

		public PushToTalkServiceSettings setHttpPort(int httpPort) {
			this.nano.httpPort = httpPort;
			return this;
		}

		public PushToTalkServiceSettings addUnicastIpRanges(PushToTalkIpAddressRange unicastIpRanges) {
			if (unicastIpRanges == null) {
				throw new NullPointerException();
			}
			List<Pushtotalk.PushToTalkIpAddressRange> newList = new ArrayList<Pushtotalk.PushToTalkIpAddressRange>(
					Arrays.asList(this.nano.unicastIpRanges));
			newList.add(unicastIpRanges.getNano());
			// Same copy-and-grow pattern as the identity list: n ranges become a new array of n+1.
			this.nano.unicastIpRanges = newList.toArray(new Pushtotalk.PushToTalkIpAddressRange[newList.size()]);
			return this;
		}

		public PushToTalkServiceSettings setUnicastIpRanges(int index, PushToTalkIpAddressRange unicastIpRanges) {
			if (unicastIpRanges == null) {
				throw new NullPointerException();
			}
			// The Arrays.asList view writes the new element into the current array in place, and
			// toArray then installs a copy. An out-of-range index throws before either step.
			List<Pushtotalk.PushToTalkIpAddressRange> newList = Arrays.asList(this.nano.unicastIpRanges);
			newList.set(index, unicastIpRanges.getNano());
			this.nano.unicastIpRanges = newList.toArray(new Pushtotalk.PushToTalkIpAddressRange[newList.size()]);
			return this;
		}

		public PushToTalkServiceSettings clearUnicastIpRanges() {
			this.nano.unicastIpRanges = new Pushtotalk.PushToTalkIpAddressRange[0];
			return this;
		}

		public PushToTalkServiceSettings setKeepAliveEnabled(boolean keepAliveEnabled) {
			this.nano.keepAliveEnabled = keepAliveEnabled;
			return this;
		}

		/**
		 * Builds a new wrapper on each call around the same message, so setters on the returned
		 * identity modify these settings.
		 */
		public PttIdentity getSenderIdentity() {
			if (this.nano.senderIdentity == null) {
				return null;
			}
			return new PttIdentity(this.nano.senderIdentity);
		}

		public String getMulticastAddress() {
			return this.nano.multicastAddress;
		}

		public int getMulticastPort() {
			return this.nano.multicastPort;
		}

		public int getUnicastPort() {
			return this.nano.unicastPort;
		}
		
		public int getHttpPort() {
			return this.nano.httpPort;
		}

		/**
		 * Returns a fixed-size view over the current array: set writes through, while add and
		 * remove throw UnsupportedOperationException. A later add or set on the settings installs
		 * a new array, which an older view no longer reflects.
		 */
		public List<Pushtotalk.PushToTalkIpAddressRange> getUnicastIpRangesList() {
			return Arrays.asList(this.nano.unicastIpRanges);
		}

		public Pushtotalk.PushToTalkIpAddressRange getUnicastIpRanges(int index) {
			// An index at or past the end gives null instead of an exception, but a negative index
			// still throws ArrayIndexOutOfBoundsException. With 2 ranges, index 1 returns the
			// second range and index 2 returns null.
			return (index < this.nano.unicastIpRanges.length) ? this.nano.unicastIpRanges[index] : null;
		}

		public int getUnicastIpRangesCount() {
			// Equals the array length; the list view adds nothing here.
			return Arrays.asList(this.nano.unicastIpRanges).size();
		}

		public boolean getKeepAliveEnabled() {
			return this.nano.keepAliveEnabled;
		}

	}

	/**
	 * Groups the event wrappers; each holds one nano event message and exposes its fields as raw
	 * values.
	 */
	public static class PushToTalkEvents {
		/**
		 * Read-only: there are no setters, so values come only from the wrapped message.
		 */
		public static class PttReceiverDisconnectedEvent {
			private Pushtotalk.PushToTalkEvents.PttReceiverDisconnectedEvent nano;

			public PttReceiverDisconnectedEvent(
					Pushtotalk.PushToTalkEvents.PttReceiverDisconnectedEvent nano) {
				this.nano = nano;
			}

			public PttReceiverDisconnectedEvent() {
				this.nano = new Pushtotalk.PushToTalkEvents.PttReceiverDisconnectedEvent();
			}

			public Pushtotalk.PushToTalkEvents.PttReceiverDisconnectedEvent getNano() {
				return nano;
			}

			public int getCurrentState() {
				return this.nano.currentState;
			}

			public String getChannelId() {
				return this.nano.channelId;
			}

			public PttIdentity getReceiverIdentity() {
				// Returns null when the message has no receiver identity; otherwise returns a new
				// wrapper sharing that message.
				if (this.nano.receiverIdentity == null) {
					return null;
				}
				return new PttIdentity(this.nano.receiverIdentity);
			}

			public int getConnectedCalls() {
				return this.nano.connectedCalls;
			}

			public int getTotalCalls() {
				return this.nano.totalCalls;
			}

		}

		public static class PttSessionErrorEvent {
			private Pushtotalk.PushToTalkEvents.PttSessionErrorEvent nano;

			public PttSessionErrorEvent(Pushtotalk.PushToTalkEvents.PttSessionErrorEvent nano) {
				this.nano = nano;
			}

			public PttSessionErrorEvent() {
				this.nano = new Pushtotalk.PushToTalkEvents.PttSessionErrorEvent();
			}

			public Pushtotalk.PushToTalkEvents.PttSessionErrorEvent getNano() {
				return nano;
			}

			public int getErrorCode() {
				return this.nano.errorCode;
			}

			public String getChannelId() {
				return this.nano.channelId;
			}

			/**
			 * Returns null when the message carries no caller identity, so callers must check
			 * before reading names.
			 */
			public PttIdentity getCallerIdentity() {
				if (this.nano.callerIdentity == null) {
					return null;
				}
				return new PttIdentity(this.nano.callerIdentity);
			}

		}

		public static class PttIncomingCallEvent {
			private Pushtotalk.PushToTalkEvents.PttIncomingCallEvent nano;

			public PttIncomingCallEvent(Pushtotalk.PushToTalkEvents.PttIncomingCallEvent nano) {
				this.nano = nano;
			}

			public PttIncomingCallEvent() {
				this.nano = new Pushtotalk.PushToTalkEvents.PttIncomingCallEvent();
			}

			public Pushtotalk.PushToTalkEvents.PttIncomingCallEvent getNano() {
				return nano;
			}

			/**
			 * Unlike the other events, this one has setters, so a caller can build one by hand.
			 * None of them turns null into an empty string.
			 */
			public PttIncomingCallEvent setCurrentState(int currentState) {
				this.nano.currentState = currentState;
				return this;
			}

			public PttIncomingCallEvent setChannelId(String channelId) {
				// Stores null as given, so getChannelId can return null here.
				this.nano.channelId = channelId;
				return this;
			}

			public PttIncomingCallEvent setCallerIdentity(PttIdentity callerIdentity) {
				// A null argument throws NullPointerException, because getNano is called on it.
				this.nano.callerIdentity = callerIdentity.getNano();
				return this;
			}

			public int getCurrentState() {
				return this.nano.currentState;
			}

			public String getChannelId() {
				return this.nano.channelId;
			}

			public PttIdentity getCallerIdentity() {
				if (this.nano.callerIdentity == null) {
					return null;
				}
				return new PttIdentity(this.nano.callerIdentity);
			}

		}

		public static class PttSessionStateChangedEvent {
			private Pushtotalk.PushToTalkEvents.PttSessionStateChangedEvent nano;

			public PttSessionStateChangedEvent(
					Pushtotalk.PushToTalkEvents.PttSessionStateChangedEvent nano) {
				this.nano = nano;
			}

			public PttSessionStateChangedEvent() {
				this.nano = new Pushtotalk.PushToTalkEvents.PttSessionStateChangedEvent();
			}

			public Pushtotalk.PushToTalkEvents.PttSessionStateChangedEvent getNano() {
				return nano;
			}

			/**
			 * Returns the raw int from the message, unchecked against the PttSessionState
			 * constants; getPreviousState reads its own field the same way.
			 */
			public int getCurrentState() {
				return this.nano.currentState;
			}

			public int getPreviousState() {
				return this.nano.previousState;
			}

			public String getChannelId() {
				return this.nano.channelId;
			}

			public int getConnectedCalls() {
				return this.nano.connectedCalls;
			}

			public int getMediaInfoSent() {
				return this.nano.mediaInfoSent;
			}

			public int getMediaInfoReceived() {
				return this.nano.mediaInfoReceived;
			}

			public int getTotalCalls() {
				return this.nano.totalCalls;
			}
		}

		public static class PttServiceStartedEvent {
			private Pushtotalk.PushToTalkEvents.PttServiceStartedEvent nano;

			public PttServiceStartedEvent(Pushtotalk.PushToTalkEvents.PttServiceStartedEvent nano) {
				this.nano = nano;
			}

			public PttServiceStartedEvent() {
				this.nano = new Pushtotalk.PushToTalkEvents.PttServiceStartedEvent();
			}

			public Pushtotalk.PushToTalkEvents.PttServiceStartedEvent getNano() {
				return nano;
			}

			/**
			 * Reads the count stored in the message, separate from the int argument that
			 * onPttServiceStarted receives.
			 */
			public int getEndpointsDiscovered() {
				return this.nano.endpointsDiscovered;
			}

			public int getDiscoveryRequestsSent() {
				return this.nano.discoveryRequestsSent;
			}

			public int getDiscoveryResponsesReceived() {
				return this.nano.discoveryResponsesReceived;
			}

		}

	}

}
