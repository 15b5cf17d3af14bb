/*
 * Declares protocol-buffer nano message classes for a push-to-talk API, together with int
 * constants for identity types, session errors and session states. Requests are grouped under
 * PushToTalkApi and events under PushToTalkEvents; identities, IP address ranges and service
 * settings are shared building blocks nested inside both. Each message keeps public fields that
 * clear() resets to defaults, and computeSerializedSize sums the bytes of exactly the fields
 * writeTo emits, so the two must change together. mergeFrom reads tags until end of input, stores
 * enum-like ints only when they fall in the constant ranges, merges nested messages into existing
 * instances and skips unknown fields. The parseFrom methods run mergeFrom on a fresh instance,
 * from a byte array or from an open input buffer.
 */
package com.rendator.sdk.pb.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Serves only as a namespace: its int constants are implicitly public static final and its member
 * classes implicitly static, so callers name them as Pushtotalk.PttIdentity and so on without any
 * instance.
 */
public interface Pushtotalk {
    /**
     * Identity type codes. PttIdentity.mergeFrom keeps only these two values, 0 and 1, for
     * identityType and discards any other number read from the wire.
     */
    int PttIdentityType_SIP = 0;
    int PttIdentityType_XMPP = 1;
    /**
     * Session error codes 0 to 4, declared out of numeric order. PttSessionErrorEvent.mergeFrom
     * accepts exactly this range for errorCode, so a new code added here also needs a matching
     * case in that switch or it is dropped on read.
     */
    int PttSessionError_CallOverride = 2;
    int PttSessionError_ChannelOverride = 3;
    int PttSessionError_ConnectionTimeout = 1;
    int PttSessionError_OfferResponseTimeout = 4;
    int PttSessionError_SetupTimeout = 0;
    /**
     * Session state codes 0 to 4. The event parsers below accept exactly this range for
     * currentState and previousState; a state added here is silently ignored on read until those
     * switch statements list it too.
     */
    int PttSessionState_Active = 2;
    int PttSessionState_Ending = 4;
    int PttSessionState_Idle = 0;
    int PttSessionState_Initiated = 1;
    int PttSessionState_Talking = 3;

    /**
     * Identity of a push-to-talk party: a type code plus a user name and a display name. All three
     * fields are written on every writeTo, even at their defaults, so an encoded default identity
     * still takes 6 bytes, 2 per field (one tag byte plus a zero value or a zero length).
     */
    public final class PttIdentity extends MessageNano {
        /**
         * Holds the shared zero-length array handed out by emptyArray(). It is volatile so that a
         * thread seeing it non-null also sees the fully built array under the double-checked
         * initialization below.
         */
        private static volatile PttIdentity[] _emptyArray;
        public String displayName;
        /**
         * After parsing, holds one of the PttIdentityType codes, but direct assignment by a caller
         * is not checked, and writeTo encodes whatever int is stored.
         */
        public int identityType;
        public String userName;

        /**
         * Returns one shared zero-length array, created on first use while holding the
         * library-wide lazy-init lock. The outer null test avoids locking once the array exists;
         * the inner test stops two racing threads from each creating one.
         * PushToTalkServiceSettings.clear uses this as the empty value of localIdentities.
         */
        public static PttIdentity[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PttIdentity[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Starts from clear() so the string fields begin as empty strings rather than null, which
         * keeps writeTo and computeSerializedSize from being handed null strings on a fresh
         * message.
         */
        public PttIdentity() {
            clear();
        }

        /**
         * Resets every field to its default and sets cachedSize to -1, the marker MessageNano uses
         * to recompute the size on the next getSerializedSize call. It returns this so a caller
         * can chain clear() with mergeFrom on a reused instance.
         */
        public PttIdentity clear() {
            this.identityType = 0;
            this.userName = "";
            this.displayName = "";
            this.cachedSize = -1;
            return this;
        }

        /**
         * Writes fields 1 to 3 in field-number order and then lets the base class append its part.
         * The field numbers and encodings used here must match both computeSerializedSize and the
         * tags tested in mergeFrom, or a round trip will lose or misplace data.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            output.writeInt32(1, this.identityType);
            output.writeString(2, this.userName);
            output.writeString(3, this.displayName);
            super.writeTo(output);
        }

        /**
         * Sums tag and value bytes for each field in the same order as writeTo. Example:
         * identityType 1, userName "abc" and displayName "" give 2 bytes for field 1, 1 + 1 + 3 =
         * 5 for field 2 and 2 for field 3, so 9 bytes in total.
         */
        protected int computeSerializedSize() {
            return ((super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.identityType)) + CodedOutputByteBufferNano.computeStringSize(2, this.userName)) + CodedOutputByteBufferNano.computeStringSize(3, this.displayName);
        }

        /**
         * Reads tags until readTag returns 0 at end of input. Each tag is the field number shifted
         * left three bits plus the wire type, so 8 is field 1 as a varint and 18 and 26 are fields
         * 2 and 3 as length-delimited strings. A later value for the same field overwrites an
         * earlier one.
         */
        public PttIdentity mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                if (tag == 8) {
                    int value = input.readInt32();
                    // Only the two PttIdentityType codes are kept. Any other number, say 7, is
                    // still consumed from the input but discarded, so identityType keeps its
                    // current value, which is 0 after clear().
                    if (value == 0 || value == 1) {
                        this.identityType = value;
                    }
                } else if (tag == 18) {
                    this.userName = input.readString();
                } else if (tag == 26) {
                    this.displayName = input.readString();
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }

        /**
         * Parses a complete byte array into a new instance. Malformed input is reported as
         * InvalidProtocolBufferNanoException rather than a plain IOException.
         */
        public static PttIdentity parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PttIdentity(), data);
        }

        /**
         * Reads from a buffer the caller has already positioned, continuing until its end or a
         * terminating tag, and returns a new instance holding the result.
         */
        public static PttIdentity parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new PttIdentity().mergeFrom(input);
        }
    }

    /**
     * Request envelope with one optional sub-message per operation, in fields 3 to 17. Nothing
     * here limits how many are set: writeTo emits every non-null one in field-number order and
     * mergeFrom fills in each one it meets, so the receiver has to decide which request or
     * requests to act on.
     */
    public final class PushToTalkApi extends MessageNano {
        private static volatile PushToTalkApi[] _emptyArray;
        /**
         * Each request field stays null until set or parsed; null means the request is absent and
         * nothing is written for it.
         */
        public Accept accept;
        public AddRecipient addRecipient;
        public ConfigureService configureService;
        public CreatePttService createPttService;
        public CreatePttSession createPttSession;
        public End end;
        public EndTalkSpurt endTalkSpurt;
        public Reject reject;
        public SetAudioInputDevice setAudioInputDevice;
        public SetAudioOutputDevice setAudioOutputDevice;
        public SetChannel setChannel;
        public ShutdownService shutdownService;
        public Start start;
        public StartService startService;
        public StartTalkSpurt startTalkSpurt;

        public static PushToTalkApi[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PushToTalkApi[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Request carrying only a session handle in field 1, written as a signed varint even when
         * it is 0. End, EndTalkSpurt, Reject, Start and StartTalkSpurt share this one-field layout
         * and differ only in the PushToTalkApi field that holds them.
         */
        public static final class Accept extends MessageNano {
            private static volatile Accept[] _emptyArray;
            public int pushToTalkSessionHandle;

            /**
             * Per-class version of the lazily created shared empty array; each nested message type
             * keeps its own.
             */
            public static Accept[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Accept[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public Accept() {
                clear();
            }

            public Accept clear() {
                this.pushToTalkSessionHandle = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                // The handle is always written, including 0. A negative handle becomes a ten-byte
                // sign-extended varint, while values 0 to 127 take a single byte after the tag.
                output.writeInt32(1, this.pushToTalkSessionHandle);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                // Example: handle 300 needs a two-byte varint, so together with the one-byte tag
                // this message is 3 bytes long.
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkSessionHandle);
            }

            public Accept mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    // Tag 8 is field 1 with the varint wire type. readInt32 keeps the low 32 bits,
                    // so a negative handle written sign-extended reads back as the same negative
                    // int.
                    if (tag == 8) {
                        this.pushToTalkSessionHandle = input.readInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static Accept parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Accept(), data);
            }

            public static Accept parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new Accept().mergeFrom(input);
            }
        }

        /**
         * Adds an identity to a session named by its handle. The identity sub-message is optional
         * and left out entirely while null.
         */
        public static final class AddRecipient extends MessageNano {
            private static volatile AddRecipient[] _emptyArray;
            public PttIdentity identity;
            public int pushToTalkSessionHandle;

            public static AddRecipient[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new AddRecipient[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public AddRecipient() {
                clear();
            }

            public AddRecipient clear() {
                this.pushToTalkSessionHandle = 0;
                this.identity = null;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkSessionHandle);
                // Only a non-null identity is written, as a length-prefixed message under field 2.
                // computeSerializedSize applies the same null test, so the declared size and the
                // bytes written stay in step.
                if (this.identity != null) {
                    output.writeMessage(2, this.identity);
                }
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                int size = super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkSessionHandle);
                if (this.identity != null) {
                    // A nested message costs its tag byte, a varint length and its own size. For
                    // the 9-byte identity in the PttIdentity example this is 1 + 1 + 9 = 11 bytes,
                    // added to the handle's bytes.
                    return size + CodedOutputByteBufferNano.computeMessageSize(2, this.identity);
                }
                return size;
            }

            public AddRecipient mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkSessionHandle = input.readInt32();
                    } else if (tag == 18) {
                        // A second field-2 entry merges into the identity already read instead of
                        // replacing it: fields present in the later entry overwrite, and fields it
                        // lacks keep their earlier values.
                        if (this.identity == null) {
                            this.identity = new PttIdentity();
                        }
                        input.readMessage(this.identity);
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static AddRecipient parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new AddRecipient(), data);
            }

            public static AddRecipient parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new AddRecipient().mergeFrom(input);
            }
        }

        /**
         * Request with no fields of its own; its presence in PushToTalkApi field 3 carries the
         * whole meaning. It overrides neither writeTo nor computeSerializedSize, so its encoding
         * is whatever the base class produces.
         */
        public static final class CreatePttService extends MessageNano {
            private static volatile CreatePttService[] _emptyArray;

            public static CreatePttService[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new CreatePttService[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public CreatePttService() {
                clear();
            }

            public CreatePttService clear() {
                this.cachedSize = -1;
                return this;
            }

            /**
             * Every tag is unknown to this message, so the loop only skips fields until end of
             * input (tag 0) or until parseUnknownField returns false.
             */
            public CreatePttService mergeFrom(CodedInputByteBufferNano input) throws IOException {
                int tag;
                do {
                    tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                } while (WireFormatNano.parseUnknownField(input, tag));
                return this;
            }

            public static CreatePttService parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new CreatePttService(), data);
            }

            public static CreatePttService parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new CreatePttService().mergeFrom(input);
            }
        }

        /**
         * Pairs a service handle with an optional settings block. The handle is always written,
         * while the settings sub-message is written only when non-null.
         */
        public static final class ConfigureService extends MessageNano {
            private static volatile ConfigureService[] _emptyArray;
            public int pushToTalkServiceHandle;
            public PushToTalkServiceSettings pushToTalkServiceSettings;

            public static ConfigureService[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new ConfigureService[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public ConfigureService() {
                clear();
            }

            public ConfigureService clear() {
                this.pushToTalkServiceHandle = 0;
                this.pushToTalkServiceSettings = null;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkServiceHandle);
                // Settings are nested as a length-prefixed message, so their size must be known
                // before writing; computeMessageSize in computeSerializedSize supplies the same
                // length the writer emits.
                if (this.pushToTalkServiceSettings != null) {
                    output.writeMessage(2, this.pushToTalkServiceSettings);
                }
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                int size = super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkServiceHandle);
                if (this.pushToTalkServiceSettings != null) {
                    return size + CodedOutputByteBufferNano.computeMessageSize(2, this.pushToTalkServiceSettings);
                }
                return size;
            }

            public ConfigureService mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkServiceHandle = input.readInt32();
                    } else if (tag == 18) {
                        // Repeated field-2 entries merge into one settings object. Because
                        // PushToTalkServiceSettings appends its repeated lists on merge, two
                        // settings blocks holding one address range each leave two ranges here.
                        if (this.pushToTalkServiceSettings == null) {
                            this.pushToTalkServiceSettings = new PushToTalkServiceSettings();
                        }
                        input.readMessage(this.pushToTalkServiceSettings);
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static ConfigureService parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new ConfigureService(), data);
            }

            public static ConfigureService parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new ConfigureService().mergeFrom(input);
            }
        }

        /**
         * Names the service in which a session is to be created, by its service handle. It has the
         * same single-int32 layout as StartService and ShutdownService, and only its PushToTalkApi
         * field number, 7, tells them apart.
         */
        public static final class CreatePttSession extends MessageNano {
            private static volatile CreatePttSession[] _emptyArray;
            public int pushToTalkServiceHandle;

            public static CreatePttSession[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new CreatePttSession[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public CreatePttSession() {
                clear();
            }

            public CreatePttSession clear() {
                this.pushToTalkServiceHandle = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkServiceHandle);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkServiceHandle);
            }

            public CreatePttSession mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkServiceHandle = input.readInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static CreatePttSession parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new CreatePttSession(), data);
            }

            public static CreatePttSession parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new CreatePttSession().mergeFrom(input);
            }
        }

        /**
         * Ends a session by handle; the handle is its only content, held in PushToTalkApi field
         * 11.
         */
        public static final class End extends MessageNano {
            private static volatile End[] _emptyArray;
            public int pushToTalkSessionHandle;

            public static End[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new End[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public End() {
                clear();
            }

            public End clear() {
                this.pushToTalkSessionHandle = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkSessionHandle);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkSessionHandle);
            }

            public End mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkSessionHandle = input.readInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static End parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new End(), data);
            }

            public static End parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new End().mergeFrom(input);
            }
        }

        /**
         * Ends a talk spurt on a session by handle; carried in PushToTalkApi field 13, right after
         * StartTalkSpurt in field 12.
         */
        public static final class EndTalkSpurt extends MessageNano {
            private static volatile EndTalkSpurt[] _emptyArray;
            public int pushToTalkSessionHandle;

            public static EndTalkSpurt[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new EndTalkSpurt[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public EndTalkSpurt() {
                clear();
            }

            public EndTalkSpurt clear() {
                this.pushToTalkSessionHandle = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkSessionHandle);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkSessionHandle);
            }

            public EndTalkSpurt mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkSessionHandle = input.readInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static EndTalkSpurt parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new EndTalkSpurt(), data);
            }

            public static EndTalkSpurt parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new EndTalkSpurt().mergeFrom(input);
            }
        }

        /**
         * Rejects a session by handle; carried in PushToTalkApi field 15, next to Accept in field
         * 14.
         */
        public static final class Reject extends MessageNano {
            private static volatile Reject[] _emptyArray;
            public int pushToTalkSessionHandle;

            public static Reject[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Reject[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public Reject() {
                clear();
            }

            public Reject clear() {
                this.pushToTalkSessionHandle = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkSessionHandle);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkSessionHandle);
            }

            public Reject mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkSessionHandle = input.readInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static Reject parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Reject(), data);
            }

            public static Reject parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new Reject().mergeFrom(input);
            }
        }

        /**
         * Selects an audio input device by id, encoded as an unsigned 32-bit varint rather than
         * the signed int32 used for handles.
         */
        public static final class SetAudioInputDevice extends MessageNano {
            private static volatile SetAudioInputDevice[] _emptyArray;
            public int deviceId;

            public static SetAudioInputDevice[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetAudioInputDevice[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public SetAudioInputDevice() {
                clear();
            }

            public SetAudioInputDevice clear() {
                this.deviceId = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                // writeUInt32 treats the Java int as unsigned: ids up to 127 take one byte, and a
                // negative int such as -1 is sent as 4294967295 in a five-byte varint instead of
                // the ten bytes writeInt32 would use.
                output.writeUInt32(1, this.deviceId);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeUInt32Size(1, this.deviceId);
            }

            public SetAudioInputDevice mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        // readUInt32 returns the raw 32 bits in a Java int, so ids above
                        // 2147483647 appear negative here; writeTo sends the same bits back
                        // unchanged, so a round trip preserves them.
                        this.deviceId = input.readUInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static SetAudioInputDevice parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new SetAudioInputDevice(), data);
            }

            public static SetAudioInputDevice parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new SetAudioInputDevice().mergeFrom(input);
            }
        }

        /**
         * Same unsigned device-id layout as SetAudioInputDevice; the two are distinguished only by
         * their PushToTalkApi field number, 16 versus 17.
         */
        public static final class SetAudioOutputDevice extends MessageNano {
            private static volatile SetAudioOutputDevice[] _emptyArray;
            public int deviceId;

            public static SetAudioOutputDevice[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetAudioOutputDevice[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public SetAudioOutputDevice() {
                clear();
            }

            public SetAudioOutputDevice clear() {
                this.deviceId = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeUInt32(1, this.deviceId);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeUInt32Size(1, this.deviceId);
            }

            public SetAudioOutputDevice mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.deviceId = input.readUInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static SetAudioOutputDevice parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new SetAudioOutputDevice(), data);
            }

            public static SetAudioOutputDevice parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new SetAudioOutputDevice().mergeFrom(input);
            }
        }

        /**
         * Sets the channel string of a session. Both fields are always written, so an empty
         * channel still costs two bytes, a tag and a zero length.
         */
        public static final class SetChannel extends MessageNano {
            private static volatile SetChannel[] _emptyArray;
            public String channel;
            public int pushToTalkSessionHandle;

            public static SetChannel[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new SetChannel[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public SetChannel() {
                clear();
            }

            public SetChannel clear() {
                this.pushToTalkSessionHandle = 0;
                this.channel = "";
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkSessionHandle);
                output.writeString(2, this.channel);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                // Example: handle 1 and channel "abcd" give 2 bytes for the handle and 1 + 1 + 4 =
                // 6 for the string, 8 bytes in all.
                return (super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkSessionHandle)) + CodedOutputByteBufferNano.computeStringSize(2, this.channel);
            }

            public SetChannel mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkSessionHandle = input.readInt32();
                    } else if (tag == 18) {
                        // A channel read a second time replaces the earlier value; readString
                        // decodes the length-prefixed bytes as UTF-8.
                        this.channel = input.readString();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static SetChannel parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new SetChannel(), data);
            }

            public static SetChannel parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new SetChannel().mergeFrom(input);
            }
        }

        /**
         * Shuts a service down by its service handle; carried in PushToTalkApi field 6, after
         * StartService in field 5.
         */
        public static final class ShutdownService extends MessageNano {
            private static volatile ShutdownService[] _emptyArray;
            public int pushToTalkServiceHandle;

            public static ShutdownService[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new ShutdownService[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public ShutdownService() {
                clear();
            }

            public ShutdownService clear() {
                this.pushToTalkServiceHandle = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkServiceHandle);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkServiceHandle);
            }

            public ShutdownService mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkServiceHandle = input.readInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static ShutdownService parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new ShutdownService(), data);
            }

            public static ShutdownService parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new ShutdownService().mergeFrom(input);
            }
        }

        /**
         * Starts a session by handle; held in PushToTalkApi field 10, before End in field 11.
         */
        public static final class Start extends MessageNano {
            private static volatile Start[] _emptyArray;
            public int pushToTalkSessionHandle;

            public static Start[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Start[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public Start() {
                clear();
            }

            public Start clear() {
                this.pushToTalkSessionHandle = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkSessionHandle);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkSessionHandle);
            }

            public Start mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkSessionHandle = input.readInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static Start parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Start(), data);
            }

            public static Start parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new Start().mergeFrom(input);
            }
        }

        /**
         * Starts a service by its service handle, the same int32 layout as ShutdownService.
         */
        public static final class StartService extends MessageNano {
            private static volatile StartService[] _emptyArray;
            public int pushToTalkServiceHandle;

            public static StartService[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new StartService[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public StartService() {
                clear();
            }

            public StartService clear() {
                this.pushToTalkServiceHandle = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkServiceHandle);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkServiceHandle);
            }

            public StartService mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkServiceHandle = input.readInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static StartService parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new StartService(), data);
            }

            public static StartService parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new StartService().mergeFrom(input);
            }
        }

        /**
         * Begins a talk spurt on a session by handle; the matching EndTalkSpurt uses the same
         * layout.
         */
        public static final class StartTalkSpurt extends MessageNano {
            private static volatile StartTalkSpurt[] _emptyArray;
            public int pushToTalkSessionHandle;

            public static StartTalkSpurt[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new StartTalkSpurt[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public StartTalkSpurt() {
                clear();
            }

            public StartTalkSpurt clear() {
                this.pushToTalkSessionHandle = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.pushToTalkSessionHandle);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.pushToTalkSessionHandle);
            }

            public StartTalkSpurt mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        this.pushToTalkSessionHandle = input.readInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static StartTalkSpurt parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new StartTalkSpurt(), data);
            }

            public static StartTalkSpurt parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new StartTalkSpurt().mergeFrom(input);
            }
        }

        /**
         * Begins with every request null, so a new envelope encodes to no request fields until one
         * is assigned.
         */
        public PushToTalkApi() {
            clear();
        }

        /**
         * Nulls every request so a reused envelope carries nothing from its previous contents;
         * without this, a later mergeFrom would merge into the old sub-messages instead of fresh
         * ones.
         */
        public PushToTalkApi clear() {
            this.createPttService = null;
            this.configureService = null;
            this.startService = null;
            this.shutdownService = null;
            this.createPttSession = null;
            this.addRecipient = null;
            this.setChannel = null;
            this.start = null;
            this.end = null;
            this.startTalkSpurt = null;
            this.endTalkSpurt = null;
            this.accept = null;
            this.reject = null;
            this.setAudioInputDevice = null;
            this.setAudioOutputDevice = null;
            this.cachedSize = -1;
            return this;
        }

        /**
         * Each present request is written as a length-prefixed message under its own field number.
         * Example: a Start with handle 5 is 2 bytes of content, wrapped as tag 82, length 2 and
         * that content, for 4 bytes in all.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.createPttService != null) {
                output.writeMessage(3, this.createPttService);
            }
            if (this.configureService != null) {
                output.writeMessage(4, this.configureService);
            }
            if (this.startService != null) {
                output.writeMessage(5, this.startService);
            }
            if (this.shutdownService != null) {
                output.writeMessage(6, this.shutdownService);
            }
            if (this.createPttSession != null) {
                output.writeMessage(7, this.createPttSession);
            }
            if (this.addRecipient != null) {
                output.writeMessage(8, this.addRecipient);
            }
            if (this.setChannel != null) {
                output.writeMessage(9, this.setChannel);
            }
            if (this.start != null) {
                output.writeMessage(10, this.start);
            }
            if (this.end != null) {
                output.writeMessage(11, this.end);
            }
            if (this.startTalkSpurt != null) {
                output.writeMessage(12, this.startTalkSpurt);
            }
            if (this.endTalkSpurt != null) {
                output.writeMessage(13, this.endTalkSpurt);
            }
            if (this.accept != null) {
                output.writeMessage(14, this.accept);
            }
            if (this.reject != null) {
                output.writeMessage(15, this.reject);
            }
            // Field numbers from 16 up need a two-byte tag, so these two requests each cost one
            // byte more overhead than the requests in fields 3 to 15.
            if (this.setAudioInputDevice != null) {
                output.writeMessage(16, this.setAudioInputDevice);
            }
            if (this.setAudioOutputDevice != null) {
                output.writeMessage(17, this.setAudioOutputDevice);
            }
            super.writeTo(output);
        }

        /**
         * Mirrors writeTo request by request with the same field numbers. Returning early in the
         * last branch gives the same total as adding and falling through.
         */
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.createPttService != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, this.createPttService);
            }
            if (this.configureService != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, this.configureService);
            }
            if (this.startService != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, this.startService);
            }
            if (this.shutdownService != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(6, this.shutdownService);
            }
            if (this.createPttSession != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(7, this.createPttSession);
            }
            if (this.addRecipient != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(8, this.addRecipient);
            }
            if (this.setChannel != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(9, this.setChannel);
            }
            if (this.start != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(10, this.start);
            }
            if (this.end != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(11, this.end);
            }
            if (this.startTalkSpurt != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(12, this.startTalkSpurt);
            }
            if (this.endTalkSpurt != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(13, this.endTalkSpurt);
            }
            if (this.accept != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(14, this.accept);
            }
            if (this.reject != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(15, this.reject);
            }
            if (this.setAudioInputDevice != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(16, this.setAudioInputDevice);
            }
            if (this.setAudioOutputDevice != null) {
                return size + CodedOutputByteBufferNano.computeMessageSize(17, this.setAudioOutputDevice);
            }
            return size;
        }

        /**
         * Switches on the whole tag. Each case is a field number from 3 to 17 with wire type 2, so
         * the cases run 26, 34 and so on up to 122 in steps of 8, then 130 and 138, whose tags are
         * two bytes long on the wire.
         */
        public PushToTalkApi mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 26:
                        // A repeated request tag merges into the existing sub-message rather than
                        // replacing it, so a later handle overwrites the earlier one while the
                        // same object is kept.
                        if (this.createPttService == null) {
                            this.createPttService = new CreatePttService();
                        }
                        input.readMessage(this.createPttService);
                        break;
                    case 34:
                        if (this.configureService == null) {
                            this.configureService = new ConfigureService();
                        }
                        input.readMessage(this.configureService);
                        break;
                    case 42:
                        if (this.startService == null) {
                            this.startService = new StartService();
                        }
                        input.readMessage(this.startService);
                        break;
                    case 50:
                        if (this.shutdownService == null) {
                            this.shutdownService = new ShutdownService();
                        }
                        input.readMessage(this.shutdownService);
                        break;
                    case 58:
                        if (this.createPttSession == null) {
                            this.createPttSession = new CreatePttSession();
                        }
                        input.readMessage(this.createPttSession);
                        break;
                    case 66:
                        if (this.addRecipient == null) {
                            this.addRecipient = new AddRecipient();
                        }
                        input.readMessage(this.addRecipient);
                        break;
                    case 74:
                        if (this.setChannel == null) {
                            this.setChannel = new SetChannel();
                        }
                        input.readMessage(this.setChannel);
                        break;
                    case 82:
                        if (this.start == null) {
                            this.start = new Start();
                        }
                        input.readMessage(this.start);
                        break;
                    case 90:
                        if (this.end == null) {
                            this.end = new End();
                        }
                        input.readMessage(this.end);
                        break;
                    case 98:
                        if (this.startTalkSpurt == null) {
                            this.startTalkSpurt = new StartTalkSpurt();
                        }
                        input.readMessage(this.startTalkSpurt);
                        break;
                    case 106:
                        if (this.endTalkSpurt == null) {
                            this.endTalkSpurt = new EndTalkSpurt();
                        }
                        input.readMessage(this.endTalkSpurt);
                        break;
                    case 114:
                        if (this.accept == null) {
                            this.accept = new Accept();
                        }
                        input.readMessage(this.accept);
                        break;
                    case 122:
                        if (this.reject == null) {
                            this.reject = new Reject();
                        }
                        input.readMessage(this.reject);
                        break;
                    case 130:
                        if (this.setAudioInputDevice == null) {
                            this.setAudioInputDevice = new SetAudioInputDevice();
                        }
                        input.readMessage(this.setAudioInputDevice);
                        break;
                    case 138:
                        if (this.setAudioOutputDevice == null) {
                            this.setAudioOutputDevice = new SetAudioOutputDevice();
                        }
                        input.readMessage(this.setAudioOutputDevice);
                        break;
                    // Any other tag, including a known field number arriving with an unexpected
                    // wire type, is skipped; parsing stops early only when parseUnknownField
                    // returns false.
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * Builds a new envelope from a whole byte array; malformed bytes raise
         * InvalidProtocolBufferNanoException.
         */
        public static PushToTalkApi parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PushToTalkApi(), data);
        }

        public static PushToTalkApi parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new PushToTalkApi().mergeFrom(input);
        }
    }

    /**
     * Event envelope: three int32 handles that are always written, followed by optional event
     * sub-messages in fields 4 to 8. As with the request envelope, several event parts may be set
     * at once, and each non-null one is encoded.
     */
    public final class PushToTalkEvents extends MessageNano {
        private static volatile PushToTalkEvents[] _emptyArray;
        public int phoneHandle;
        public PttIncomingCallEvent pttIncomingCallEvent;
        public PttReceiverDisconnectedEvent pttReceiverDisconnectedEvent;
        public PttServiceStartedEvent pttServiceStartedEvent;
        public PttSessionErrorEvent pttSessionErrorEvent;
        public PttSessionStateChangedEvent pttSessionStateChangedEvent;
        public int pushToTalkServiceHandle;
        public int pushToTalkSessionHandle;

        /**
         * Describes an incoming call: the session state in field 1, a channel id in field 2 and
         * the optional caller identity in field 3.
         */
        public static final class PttIncomingCallEvent extends MessageNano {
            private static volatile PttIncomingCallEvent[] _emptyArray;
            public PttIdentity callerIdentity;
            public String channelId;
            public int currentState;

            public static PttIncomingCallEvent[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new PttIncomingCallEvent[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public PttIncomingCallEvent() {
                clear();
            }

            public PttIncomingCallEvent clear() {
                this.currentState = 0;
                this.channelId = "";
                this.callerIdentity = null;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                // State and channel id are written even at their defaults; only the caller
                // identity is skipped when null.
                output.writeInt32(1, this.currentState);
                output.writeString(2, this.channelId);
                if (this.callerIdentity != null) {
                    output.writeMessage(3, this.callerIdentity);
                }
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                int size = (super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.currentState)) + CodedOutputByteBufferNano.computeStringSize(2, this.channelId);
                if (this.callerIdentity != null) {
                    return size + CodedOutputByteBufferNano.computeMessageSize(3, this.callerIdentity);
                }
                return size;
            }

            public PttIncomingCallEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        int value = input.readInt32();
                        // Only the five PttSessionState codes 0 to 4 are stored. An out-of-range
                        // value such as 9 is consumed from the input and ignored, so currentState
                        // keeps its prior value.
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                this.currentState = value;
                                break;
                            default:
                                break;
                        }
                    } else if (tag == 18) {
                        this.channelId = input.readString();
                    } else if (tag == 26) {
                        if (this.callerIdentity == null) {
                            this.callerIdentity = new PttIdentity();
                        }
                        input.readMessage(this.callerIdentity);
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static PttIncomingCallEvent parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new PttIncomingCallEvent(), data);
            }

            public static PttIncomingCallEvent parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new PttIncomingCallEvent().mergeFrom(input);
            }
        }

        /**
         * Reports a receiver leaving: its optional identity first in field 1, then the channel,
         * two unsigned call counters and the session state.
         */
        public static final class PttReceiverDisconnectedEvent extends MessageNano {
            private static volatile PttReceiverDisconnectedEvent[] _emptyArray;
            public String channelId;
            public int connectedCalls;
            public int currentState;
            public PttIdentity receiverIdentity;
            public int totalCalls;

            public static PttReceiverDisconnectedEvent[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new PttReceiverDisconnectedEvent[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public PttReceiverDisconnectedEvent() {
                clear();
            }

            public PttReceiverDisconnectedEvent clear() {
                this.receiverIdentity = null;
                this.channelId = "";
                this.connectedCalls = 0;
                this.totalCalls = 0;
                this.currentState = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                if (this.receiverIdentity != null) {
                    output.writeMessage(1, this.receiverIdentity);
                }
                output.writeString(2, this.channelId);
                output.writeUInt32(3, this.connectedCalls);
                output.writeUInt32(4, this.totalCalls);
                output.writeInt32(5, this.currentState);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (this.receiverIdentity != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, this.receiverIdentity);
                }
                // Example: with no identity, channelId "ab", connectedCalls 1, totalCalls 2 and
                // currentState 3, the parts are 4 + 2 + 2 + 2 = 10 bytes.
                return ((size + CodedOutputByteBufferNano.computeStringSize(2, this.channelId)) + CodedOutputByteBufferNano.computeUInt32Size(3, this.connectedCalls)) + CodedOutputByteBufferNano.computeUInt32Size(4, this.totalCalls) + CodedOutputByteBufferNano.computeInt32Size(5, this.currentState);
            }

            public PttReceiverDisconnectedEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    // Tag 10 is field 1 as a length-delimited message, the receiver identity; tags
                    // 24 and 32 are fields 3 and 4 as varints, and 40 is field 5, the state.
                    if (tag == 10) {
                        if (this.receiverIdentity == null) {
                            this.receiverIdentity = new PttIdentity();
                        }
                        input.readMessage(this.receiverIdentity);
                    } else if (tag == 18) {
                        this.channelId = input.readString();
                    } else if (tag == 24) {
                        this.connectedCalls = input.readUInt32();
                    } else if (tag == 32) {
                        this.totalCalls = input.readUInt32();
                    } else if (tag == 40) {
                        int value = input.readInt32();
                        // As in the other event parsers, a state outside 0 to 4 is read and
                        // dropped, leaving currentState unchanged.
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                this.currentState = value;
                                break;
                            default:
                                break;
                        }
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static PttReceiverDisconnectedEvent parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new PttReceiverDisconnectedEvent(), data);
            }

            public static PttReceiverDisconnectedEvent parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new PttReceiverDisconnectedEvent().mergeFrom(input);
            }
        }

        /**
         * Three unsigned counters reported when a service starts; all three are written even when
         * zero.
         */
        public static final class PttServiceStartedEvent extends MessageNano {
            private static volatile PttServiceStartedEvent[] _emptyArray;
            public int discoveryRequestsSent;
            public int discoveryResponsesReceived;
            public int endpointsDiscovered;

            public static PttServiceStartedEvent[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new PttServiceStartedEvent[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public PttServiceStartedEvent() {
                clear();
            }

            public PttServiceStartedEvent clear() {
                this.endpointsDiscovered = 0;
                this.discoveryRequestsSent = 0;
                this.discoveryResponsesReceived = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeUInt32(1, this.endpointsDiscovered);
                output.writeUInt32(2, this.discoveryRequestsSent);
                output.writeUInt32(3, this.discoveryResponsesReceived);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                // Example: counts 0, 200 and 1 give 2 + 3 + 2 = 7 bytes, because 200 exceeds 127
                // and needs a two-byte varint.
                return (super.computeSerializedSize() + CodedOutputByteBufferNano.computeUInt32Size(1, this.endpointsDiscovered)) + CodedOutputByteBufferNano.computeUInt32Size(2, this.discoveryRequestsSent) + CodedOutputByteBufferNano.computeUInt32Size(3, this.discoveryResponsesReceived);
            }

            public PttServiceStartedEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    // Tags 8, 16 and 24 are fields 1, 2 and 3 as varints, read as unsigned into
                    // Java ints.
                    if (tag == 8) {
                        this.endpointsDiscovered = input.readUInt32();
                    } else if (tag == 16) {
                        this.discoveryRequestsSent = input.readUInt32();
                    } else if (tag == 24) {
                        this.discoveryResponsesReceived = input.readUInt32();
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static PttServiceStartedEvent parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new PttServiceStartedEvent(), data);
            }

            public static PttServiceStartedEvent parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new PttServiceStartedEvent().mergeFrom(input);
            }
        }

        /**
         * Error report for a session. Unlike the other messages here, channelId is left off the
         * wire when empty, so an empty channel and an absent one encode the same way.
         */
        public static final class PttSessionErrorEvent extends MessageNano {
            private static volatile PttSessionErrorEvent[] _emptyArray;
            public PttIdentity callerIdentity;
            public String channelId;
            public int errorCode;

            public static PttSessionErrorEvent[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new PttSessionErrorEvent[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public PttSessionErrorEvent() {
                clear();
            }

            public PttSessionErrorEvent clear() {
                this.errorCode = 0;
                this.channelId = "";
                this.callerIdentity = null;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.errorCode);
                // channelId must be non-null here because equals is called on it. clear() and
                // readString keep it non-null, but a caller assigning null would make writeTo and
                // computeSerializedSize throw NullPointerException.
                if (!this.channelId.equals("")) {
                    output.writeString(2, this.channelId);
                }
                if (this.callerIdentity != null) {
                    output.writeMessage(3, this.callerIdentity);
                }
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                int size = super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.errorCode);
                // Applies the same emptiness test as writeTo, so a message with an empty channel
                // is 2 bytes smaller than one that always wrote the field.
                if (!this.channelId.equals("")) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.channelId);
                }
                if (this.callerIdentity != null) {
                    return size + CodedOutputByteBufferNano.computeMessageSize(3, this.callerIdentity);
                }
                return size;
            }

            public PttSessionErrorEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        int value = input.readInt32();
                        // errorCode accepts 0 to 4, the PttSessionError codes; any other number is
                        // dropped and errorCode stays as it was.
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                this.errorCode = value;
                                break;
                            default:
                                break;
                        }
                    } else if (tag == 18) {
                        this.channelId = input.readString();
                    } else if (tag == 26) {
                        if (this.callerIdentity == null) {
                            this.callerIdentity = new PttIdentity();
                        }
                        input.readMessage(this.callerIdentity);
                    } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                }
            }

            public static PttSessionErrorEvent parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new PttSessionErrorEvent(), data);
            }

            public static PttSessionErrorEvent parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new PttSessionErrorEvent().mergeFrom(input);
            }
        }

        /**
         * State transition report carrying the new and the previous state, the channel and four
         * unsigned counters. Every field is written even at its default, so a freshly cleared
         * event encodes to 14 bytes: 2 + 2 for the states, 2 for the empty string and 2 for each
         * counter.
         */
        public static final class PttSessionStateChangedEvent extends MessageNano {
            private static volatile PttSessionStateChangedEvent[] _emptyArray;
            public String channelId;
            public int connectedCalls;
            public int currentState;
            public int mediaInfoReceived;
            public int mediaInfoSent;
            public int previousState;
            public int totalCalls;

            public static PttSessionStateChangedEvent[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new PttSessionStateChangedEvent[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public PttSessionStateChangedEvent() {
                clear();
            }

            public PttSessionStateChangedEvent clear() {
                this.currentState = 0;
                this.previousState = 0;
                this.channelId = "";
                this.connectedCalls = 0;
                this.mediaInfoSent = 0;
                this.mediaInfoReceived = 0;
                this.totalCalls = 0;
                this.cachedSize = -1;
                return this;
            }

            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                output.writeInt32(1, this.currentState);
                output.writeInt32(2, this.previousState);
                output.writeString(3, this.channelId);
                output.writeUInt32(4, this.connectedCalls);
                output.writeUInt32(5, this.mediaInfoSent);
                output.writeUInt32(6, this.mediaInfoReceived);
                output.writeUInt32(7, this.totalCalls);
                super.writeTo(output);
            }

            protected int computeSerializedSize() {
                return ((((super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.currentState)) + CodedOutputByteBufferNano.computeInt32Size(2, this.previousState)) + CodedOutputByteBufferNano.computeStringSize(3, this.channelId)) + CodedOutputByteBufferNano.computeUInt32Size(4, this.connectedCalls)) + CodedOutputByteBufferNano.computeUInt32Size(5, this.mediaInfoSent) + CodedOutputByteBufferNano.computeUInt32Size(6, this.mediaInfoReceived) + CodedOutputByteBufferNano.computeUInt32Size(7, this.totalCalls);
            }

            public PttSessionStateChangedEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        return this;
                    }
                    if (tag == 8) {
                        int value = input.readInt32();
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                this.currentState = value;
                                break;
                            default:
                                break;
                        }
                    } else if (tag == 16) {
                        // previousState is checked separately against the same 0 to 4 range, so a
                        // bad previous state does not affect currentState, and the reverse.
                        int value2 = input.readInt32();
                        switch (value2) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                this.previousState = value2;
                                break;
                            default:
                                break;
                        }
                    } else if (tag == 26) {
                        this.channelId = input.readString();
                    } else if (tag == 32) {
                        this.connectedCalls = input.readUInt32();
                    } else if (tag == 40) {
                        this.mediaInfoSent = input.readUInt32();
                    } else if (tag == 48) {
                        this.mediaInfoReceived = input.readUInt32();
                    } else if (tag != 56) {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                    } else {
                        this.totalCalls = input.readUInt32();
                    }
                }
            }

            public static PttSessionStateChangedEvent parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new PttSessionStateChangedEvent(), data);
            }

            public static PttSessionStateChangedEvent parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new PttSessionStateChangedEvent().mergeFrom(input);
            }
        }

        public static PushToTalkEvents[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PushToTalkEvents[0];
                    }
                }
            }
            return _emptyArray;
        }

        public PushToTalkEvents() {
            clear();
        }

        /**
         * Resets the three handles to 0 and drops every event part, so a reused envelope reports
         * no event until one is parsed or set.
         */
        public PushToTalkEvents clear() {
            this.phoneHandle = 0;
            this.pushToTalkServiceHandle = 0;
            this.pushToTalkSessionHandle = 0;
            this.pttServiceStartedEvent = null;
            this.pttSessionStateChangedEvent = null;
            this.pttIncomingCallEvent = null;
            this.pttSessionErrorEvent = null;
            this.pttReceiverDisconnectedEvent = null;
            this.cachedSize = -1;
            return this;
        }

        /**
         * The handles go out first in fields 1 to 3, then each non-null event in field order;
         * mergeFrom accepts the fields in any order.
         */
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            output.writeInt32(1, this.phoneHandle);
            output.writeInt32(2, this.pushToTalkServiceHandle);
            output.writeInt32(3, this.pushToTalkSessionHandle);
            if (this.pttServiceStartedEvent != null) {
                output.writeMessage(4, this.pttServiceStartedEvent);
            }
            if (this.pttSessionStateChangedEvent != null) {
                output.writeMessage(5, this.pttSessionStateChangedEvent);
            }
            if (this.pttIncomingCallEvent != null) {
                output.writeMessage(6, this.pttIncomingCallEvent);
            }
            if (this.pttSessionErrorEvent != null) {
                output.writeMessage(7, this.pttSessionErrorEvent);
            }
            if (this.pttReceiverDisconnectedEvent != null) {
                output.writeMessage(8, this.pttReceiverDisconnectedEvent);
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize() {
            // Example: handles 1, 2 and 3 with no events give 2 + 2 + 2 = 6 bytes; each event
            // present adds its tag, length prefix and content.
            int size = (super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt32Size(1, this.phoneHandle)) + CodedOutputByteBufferNano.computeInt32Size(2, this.pushToTalkServiceHandle) + CodedOutputByteBufferNano.computeInt32Size(3, this.pushToTalkSessionHandle);
            if (this.pttServiceStartedEvent != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, this.pttServiceStartedEvent);
            }
            if (this.pttSessionStateChangedEvent != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, this.pttSessionStateChangedEvent);
            }
            if (this.pttIncomingCallEvent != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(6, this.pttIncomingCallEvent);
            }
            if (this.pttSessionErrorEvent != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(7, this.pttSessionErrorEvent);
            }
            if (this.pttReceiverDisconnectedEvent != null) {
                return size + CodedOutputByteBufferNano.computeMessageSize(8, this.pttReceiverDisconnectedEvent);
            }
            return size;
        }

        /**
         * Tags 8, 16 and 24 read the three handles; 34 to 66 are event fields 4 to 8, each merged
         * into the existing event object when one is already present.
         */
        public PushToTalkEvents mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                if (tag == 8) {
                    this.phoneHandle = input.readInt32();
                } else if (tag == 16) {
                    this.pushToTalkServiceHandle = input.readInt32();
                } else if (tag == 24) {
                    this.pushToTalkSessionHandle = input.readInt32();
                } else if (tag == 34) {
                    if (this.pttServiceStartedEvent == null) {
                        this.pttServiceStartedEvent = new PttServiceStartedEvent();
                    }
                    input.readMessage(this.pttServiceStartedEvent);
                } else if (tag == 42) {
                    if (this.pttSessionStateChangedEvent == null) {
                        this.pttSessionStateChangedEvent = new PttSessionStateChangedEvent();
                    }
                    input.readMessage(this.pttSessionStateChangedEvent);
                } else if (tag == 50) {
                    if (this.pttIncomingCallEvent == null) {
                        this.pttIncomingCallEvent = new PttIncomingCallEvent();
                    }
                    input.readMessage(this.pttIncomingCallEvent);
                } else if (tag == 58) {
                    if (this.pttSessionErrorEvent == null) {
                        this.pttSessionErrorEvent = new PttSessionErrorEvent();
                    }
                    input.readMessage(this.pttSessionErrorEvent);
                } else if (tag == 66) {
                    if (this.pttReceiverDisconnectedEvent == null) {
                        this.pttReceiverDisconnectedEvent = new PttReceiverDisconnectedEvent();
                    }
                    input.readMessage(this.pttReceiverDisconnectedEvent);
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }

        public static PushToTalkEvents parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PushToTalkEvents(), data);
        }

        public static PushToTalkEvents parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new PushToTalkEvents().mergeFrom(input);
        }
    }

    /**
     * An address range given as start and end strings; the strings are stored and encoded exactly
     * as given, with no parsing or ordering check between them.
     */
    public final class PushToTalkIpAddressRange extends MessageNano {
        private static volatile PushToTalkIpAddressRange[] _emptyArray;
        public String ipAddrEnd;
        public String ipAddrStart;

        public static PushToTalkIpAddressRange[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PushToTalkIpAddressRange[0];
                    }
                }
            }
            return _emptyArray;
        }

        public PushToTalkIpAddressRange() {
            clear();
        }

        public PushToTalkIpAddressRange clear() {
            this.ipAddrStart = "";
            this.ipAddrEnd = "";
            this.cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            output.writeString(1, this.ipAddrStart);
            output.writeString(2, this.ipAddrEnd);
            super.writeTo(output);
        }

        protected int computeSerializedSize() {
            // Both strings are always written. Example: two 7-character strings give 1 + 1 + 7 = 9
            // bytes each, 18 bytes in all.
            return (super.computeSerializedSize() + CodedOutputByteBufferNano.computeStringSize(1, this.ipAddrStart)) + CodedOutputByteBufferNano.computeStringSize(2, this.ipAddrEnd);
        }

        public PushToTalkIpAddressRange mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                if (tag == 10) {
                    this.ipAddrStart = input.readString();
                } else if (tag == 18) {
                    this.ipAddrEnd = input.readString();
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }

        public static PushToTalkIpAddressRange parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PushToTalkIpAddressRange(), data);
        }

        public static PushToTalkIpAddressRange parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new PushToTalkIpAddressRange().mergeFrom(input);
        }
    }

    /**
     * Service configuration: an optional sender identity, a multicast address, three ports, two
     * repeated lists of address ranges and local identities, and a keep-alive flag that defaults
     * to true.
     */
    public final class PushToTalkServiceSettings extends MessageNano {
        private static volatile PushToTalkServiceSettings[] _emptyArray;
        public int httpPort;
        public boolean keepAliveEnabled;
        public PttIdentity[] localIdentities;
        public String multicastAddress;
        public int multicastPort;
        public PttIdentity senderIdentity;
        public PushToTalkIpAddressRange[] unicastIpRanges;
        public int unicastPort;

        public static PushToTalkServiceSettings[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new PushToTalkServiceSettings[0];
                    }
                }
            }
            return _emptyArray;
        }

        public PushToTalkServiceSettings() {
            clear();
        }

        public PushToTalkServiceSettings clear() {
            this.senderIdentity = null;
            this.multicastAddress = "";
            this.multicastPort = 0;
            this.unicastPort = 0;
            this.httpPort = 0;
            // Repeated fields start as the shared empty arrays rather than null, so length checks
            // and the append logic in mergeFrom work without a fresh allocation per clear.
            this.unicastIpRanges = PushToTalkIpAddressRange.emptyArray();
            this.localIdentities = PttIdentity.emptyArray();
            // keepAliveEnabled defaults to true and writeTo emits it only when false, so a message
            // without field 8 reads as true when parsed into a fresh instance.
            this.keepAliveEnabled = true;
            this.cachedSize = -1;
            return this;
        }

        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.senderIdentity != null) {
                output.writeMessage(1, this.senderIdentity);
            }
            output.writeString(2, this.multicastAddress);
            output.writeInt32(3, this.multicastPort);
            output.writeInt32(4, this.unicastPort);
            output.writeInt32(5, this.httpPort);
            // Each non-null element is written as its own field-6 entry; null slots are skipped
            // instead of failing, so gaps in the array disappear after a round trip.
            if (this.unicastIpRanges != null && this.unicastIpRanges.length > 0) {
                for (int i = 0; i < this.unicastIpRanges.length; i++) {
                    PushToTalkIpAddressRange element = this.unicastIpRanges[i];
                    if (element != null) {
                        output.writeMessage(6, element);
                    }
                }
            }
            // Local identities follow the same rule under field 7: one entry per non-null element,
            // in array order.
            if (this.localIdentities != null && this.localIdentities.length > 0) {
                for (int i2 = 0; i2 < this.localIdentities.length; i2++) {
                    PttIdentity element2 = this.localIdentities[i2];
                    if (element2 != null) {
                        output.writeMessage(7, element2);
                    }
                }
            }
            // Only the non-default value false is written, as field 8; true costs nothing on the
            // wire.
            if (!this.keepAliveEnabled) {
                output.writeBool(8, this.keepAliveEnabled);
            }
            super.writeTo(output);
        }

        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.senderIdentity != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(1, this.senderIdentity);
            }
            // Adds the multicast address and the three ports, which are always counted; each port
            // up to 127 costs 2 bytes and a port such as 5060 costs 3.
            int size2 = (((size + CodedOutputByteBufferNano.computeStringSize(2, this.multicastAddress)) + CodedOutputByteBufferNano.computeInt32Size(3, this.multicastPort)) + CodedOutputByteBufferNano.computeInt32Size(4, this.unicastPort)) + CodedOutputByteBufferNano.computeInt32Size(5, this.httpPort);
            if (this.unicastIpRanges != null && this.unicastIpRanges.length > 0) {
                for (int i = 0; i < this.unicastIpRanges.length; i++) {
                    PushToTalkIpAddressRange element = this.unicastIpRanges[i];
                    if (element != null) {
                        size2 += CodedOutputByteBufferNano.computeMessageSize(6, element);
                    }
                }
            }
            if (this.localIdentities != null && this.localIdentities.length > 0) {
                for (int i2 = 0; i2 < this.localIdentities.length; i2++) {
                    PttIdentity element2 = this.localIdentities[i2];
                    if (element2 != null) {
                        size2 += CodedOutputByteBufferNano.computeMessageSize(7, element2);
                    }
                }
            }
            // When the flag is false, computeBoolSize for field 8 adds one tag byte and one value
            // byte, 2 bytes, matching the conditional write in writeTo.
            if (this.keepAliveEnabled) {
                return size2;
            }
            return size2 + CodedOutputByteBufferNano.computeBoolSize(8, this.keepAliveEnabled);
        }

        public PushToTalkServiceSettings mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                }
                if (tag == 10) {
                    if (this.senderIdentity == null) {
                        this.senderIdentity = new PttIdentity();
                    }
                    input.readMessage(this.senderIdentity);
                } else if (tag == 18) {
                    this.multicastAddress = input.readString();
                } else if (tag == 24) {
                    this.multicastPort = input.readInt32();
                } else if (tag == 32) {
                    this.unicastPort = input.readInt32();
                } else if (tag == 40) {
                    this.httpPort = input.readInt32();
                } else if (tag == 50) {
                    // getRepeatedFieldArrayLength counts this entry plus the directly following
                    // entries with the same tag, then returns the input to its current position so
                    // they can be read below. Entries of this field separated by other fields
                    // arrive in later passes and are appended again.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                    // i starts at the old length and new entries go after the existing ones, so
                    // merging never drops ranges read earlier. Example: 2 existing and 3 incoming
                    // give a 5-slot array, with reads into slots 2, 3 and 4.
                    int i = this.unicastIpRanges == null ? 0 : this.unicastIpRanges.length;
                    PushToTalkIpAddressRange[] newArray = new PushToTalkIpAddressRange[(arrayLength + i)];
                    if (i != 0) {
                        System.arraycopy(this.unicastIpRanges, 0, newArray, 0, i);
                    }
                    // every element but the last is followed by the next element's tag
                    while (i < newArray.length - 1) {
                        newArray[i] = new PushToTalkIpAddressRange();
                        input.readMessage(newArray[i]);
                        input.readTag();
                        i++;
                    }
                    // The last element is read without consuming a following tag, leaving the next
                    // tag for the outer loop's readTag.
                    newArray[i] = new PushToTalkIpAddressRange();
                    input.readMessage(newArray[i]);
                    this.unicastIpRanges = newArray;
                } else if (tag == 58) {
                    // Same append scheme for local identities under tag 58, field 7; each element
                    // is a fresh PttIdentity, so the identityType range check applies to each one.
                    int arrayLength2 = WireFormatNano.getRepeatedFieldArrayLength(input, 58);
                    int i = this.localIdentities == null ? 0 : this.localIdentities.length;
                    PttIdentity[] newArray2 = new PttIdentity[(arrayLength2 + i)];
                    if (i != 0) {
                        System.arraycopy(this.localIdentities, 0, newArray2, 0, i);
                    }
                    while (i < newArray2.length - 1) {
                        newArray2[i] = new PttIdentity();
                        input.readMessage(newArray2[i]);
                        input.readTag();
                        i++;
                    }
                    newArray2[i] = new PttIdentity();
                    input.readMessage(newArray2[i]);
                    this.localIdentities = newArray2;
                } else if (tag == 64) {
                    // Tag 64 is field 8 as a varint; any non-zero varint reads as true, so only an
                    // explicit false changes the default.
                    this.keepAliveEnabled = input.readBool();
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }

        /**
         * Parses a whole byte array into a new settings instance, starting from the clear()
         * defaults, including keepAliveEnabled set to true.
         */
        public static PushToTalkServiceSettings parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PushToTalkServiceSettings(), data);
        }

        /**
         * Reads settings from a positioned buffer into a new instance; repeated entries are
         * appended to its initially empty lists.
         */
        public static PushToTalkServiceSettings parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new PushToTalkServiceSettings().mergeFrom(input);
        }
    }
}
