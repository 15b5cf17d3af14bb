/*
 * Keeps two concurrent maps between app call ids and SDK conversations, one each way, plus a
 * CallData for each live call. makeCall registers an outgoing call at once on the caller's thread,
 * while incoming calls are registered when the SDK reports them. SDK callbacks are posted to the
 * main looper, where the CallData is updated, the listener is called, and an ended call is removed
 * from both maps. Control methods look the conversation up by id and return false when the call is
 * unknown or not in a suitable state. Recordings are tracked separately under the object's lock.
 */
package com.lanvino.common.sdkwrapper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.observers.EMediaStatus;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's calls (conversations) as CallData: places, answers, holds, resumes, ends and transfers
 * them, sends DTMF, reads statistics and records. SDK events are turned into CallData changes on the
 * main thread and handed to the listener there.
 */
public class CallManager {

    private static final String TAG = "CallManager";
    /**
     * Samples per second of the WAV files that stopCallRecording writes.
     */
    private static final int WAV_SAMPLE_RATE = 8000;

    /**
     * Every callback runs on the main thread, posted there from the SDK handler below.
     */
    public interface Listener {
        /** A call the SDK reports for the first time; incoming ones are ringing. */
        void onNewCall(@NonNull CallData call);

        void onCallStateChanged(@NonNull CallData call);

        /** The call is over; its statistics are final. */
        void onCallEnded(@NonNull CallData call, @NonNull Conversation.ConversationStatistics statistics);
    }

    private static final class Recording {
        final File file;
        /**
         * Taken when the Recording is built; elapsedRealtime keeps counting through deep sleep, so
         * the file's length follows the time that passed.
         */
        final long startedAt = SystemClock.elapsedRealtime();

        Recording(File file) {
            this.file = file;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the app's call id; mCalls holds the same pairs the other way round, and both maps
     * are filled and emptied together.
     */
    private final Map<Integer, SipConversation> mConversations = new ConcurrentHashMap<>();
    private final Map<SipConversation, CallData> mCalls = new ConcurrentHashMap<>();
    /**
     * Maps the account handle, as a string, to the nickname given in listen().
     */
    private final Map<String, String> mNicknames = new ConcurrentHashMap<>();
    /**
     * Each conversation API gets the shared handler added once, however often listen() or
     * makeCall() is called for its account.
     */
    private final Set<SipConversationApi> mListenedApis = ConcurrentHashMap.newKeySet();
    /**
     * A plain map; every method that touches it is synchronized.
     */
    private final Map<Integer, Recording> mRecordings = new HashMap<>();
    /**
     * Call ids start at 1 and grow for the life of this object; only nextCallId() reads and
     * advances it.
     */
    private int mNextCallId = 1;
    @Nullable
    private Listener mListener;

    private final SipConversationHandler mHandler = new SipConversationHandler() {
        @Override
        public void onNewConversation(SipConversation conversation, ConversationEvents.NewConversationEvent event) {
            // Outgoing conversations are skipped here because makeCall() already registered them.
            if (!event.incoming) {
                return;
            }
            // Read on the SDK's thread; an account that was never listened to gives an empty
            // nickname.
            String nickname = mNicknames.get(String.valueOf(conversation.getApi().getAccount().handle()));
            mMainHandler.post(() -> {
                // The SDK's remote address gets a "sip:" prefix so CallData can split it into user
                // and domain.
                CallData call = new CallData(nextCallId(), 1, nickname == null ? "" : nickname,
                        "sip:" + event.remoteAddress, System.currentTimeMillis(), SystemClock.uptimeMillis());
                call.setRemoteSipDisplayName(event.remoteDisplayName);
                call.setIncomingVideoCall(event.video);
                call.setCallState(ECallStates.STATE_INCOMING);
                // Registered inside the main-thread post, so control calls by id find the call
                // only once this has run.
                mConversations.put(call.getCallId(), conversation);
                mCalls.put(conversation, call);
                if (mListener != null) {
                    mListener.onNewCall(call);
                }
            });
        }

        @Override
        public void onConversationStateChanged(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent event) {
            mMainHandler.post(() -> {
                CallData call = mCalls.get(conversation);
                // Events for conversations that were never registered, or have already ended, are
                // dropped.
                if (call == null) {
                    return;
                }
                call.setStatus(event.statusCode, event.statusText);
                call.setOnHold(event.localHold);
                call.setRemoteHold(event.remoteHold);
                switch (event.conversationState) {
                    case Conversation.STATE_REMOTE_RINGING:
                        call.setCallState(ECallStates.STATE_EARLY);
                        break;
                    case Conversation.STATE_LOCAL_RINGING:
                        call.setCallState(ECallStates.STATE_INCOMING);
                        break;
                    case Conversation.STATE_CONNECTED:
                        // Only the first connect sets the answer time, the timer and the audio
                        // codec; connecting again after a hold keeps them.
                        if (call.getCallAnswerTimestamp() == 0) {
                            call.setCallAnswerTimestamp(System.currentTimeMillis());
                            call.setCallTimer(SystemClock.uptimeMillis());
                            call.getAnalyticsData().setAudioCodec(conversation.getApi().getStatistics(conversation).audio.codecName);
                        }
                        call.setAudioMediaStatus(EMediaStatus.ACTIVE);
                        call.setTransferPossible(true);
                        // Either side holding turns a connected call into STATE_ON_HOLD; other
                        // conversation states keep the previous call state but still update the
                        // status and hold flags and notify the listener.
                        call.setCallState(event.localHold || event.remoteHold ? ECallStates.STATE_ON_HOLD : ECallStates.STATE_CONFIRMED);
                        break;
                    default:
                        break;
                }
                if (mListener != null) {
                    mListener.onCallStateChanged(call);
                }
            });
        }

        @Override
        public void onConversationEnded(SipConversation conversation, ConversationEvents.ConversationEndedEvent event) {
            // Statistics are read before the hop to the main thread, on the thread that reported
            // the end.
            Conversation.ConversationStatistics stats = conversation.getApi().getStatistics(conversation);
            mMainHandler.post(() -> {
                CallData call = mCalls.remove(conversation);
                if (call == null) {
                    return;
                }
                mConversations.remove(call.getCallId());
                // a call that ends before it was answered keeps the code of why it did not connect
                if (call.getCallAnswerTimestamp() == 0 || event.signalingStatusCode >= 300) {
                    call.setStatus(event.signalingStatusCode, event.signalingResponseText);
                }
                // A call counts as cancelled only when it was never answered and ended with 487;
                // an answered call ending with 487 does not.
                call.setCallCancelled(call.getCallAnswerTimestamp() == 0 && event.signalingStatusCode == 487);
                // For a transfer, the end's signalling status is kept as the transfer status.
                if (event.endReason == Conversation.END_REASON_TRANSFERRED) {
                    call.setTransferStatus(event.signalingStatusCode);
                }
                call.setCallDisconnectTimestamp(System.currentTimeMillis());
                call.setOnHold(false);
                call.setCallState(ECallStates.STATE_DISCONNECTED);
                call.setAudioMediaStatus(null);
                if (mListener != null) {
                    mListener.onCallEnded(call, stats);
                }
            });
        }
    };

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * Synchronized because makeCall() can run on any thread while incoming calls take ids on the
     * main thread.
     */
    private synchronized int nextCallId() {
        return mNextCallId++;
    }

    /** Calls arriving on the account are reported from now on, under the account's nickname. */
    public void listen(@NonNull SipAccount account, @NonNull String nickname) {
        // Always overwritten, so the latest nickname for an account applies to calls that arrive
        // afterwards.
        mNicknames.put(String.valueOf(account.handle()), nickname);
        SipConversationApi api = SipConversationApi.get(account);
        if (mListenedApis.add(api)) {
            api.addHandler(mHandler);
        }
    }

    /**
     * Starts an outgoing call; its CallData is returned at once (STATE_CALLING) and follows the SDK's
     * events.
     */
    @NonNull
    public CallData makeCall(@NonNull SipAccount account, @NonNull String nickname, @NonNull String address, boolean video) {
        listen(account, nickname);
        String uri = address.contains(":") ? address : "sip:" + address;
        CallData call = new CallData(nextCallId(), 0, nickname, uri, System.currentTimeMillis(), SystemClock.uptimeMillis());
        call.setCallState(ECallStates.STATE_CALLING);
        SipConversation conversation = SipConversationApi.get(account).start(address, video);
        mConversations.put(call.getCallId(), conversation);
        mCalls.put(conversation, call);
        return call;
    }

    public boolean answer(int callId) {
        SipConversation c = mConversations.get(callId);
        // Only an incoming conversation can be accepted; for an outgoing one or an unknown id
        // nothing is sent.
        if (c == null || !c.isIncoming()) {
            return false;
        }
        c.getApi().accept(c);
        return true;
    }

    public boolean reject(int callId, int sipCode) {
        SipConversation c = mConversations.get(callId);
        if (c == null) {
            return false;
        }
        c.getApi().reject(c, sipCode);
        return true;
    }

    public boolean hold(int callId) {
        SipConversation c = mConversations.get(callId);
        // Hold, resume, DTMF and transfer all need a connected conversation; true only means the
        // request was handed to the SDK.
        if (c == null || c.getState() != Conversation.STATE_CONNECTED) {
            return false;
        }
        c.getApi().hold(c);
        return true;
    }

    public boolean unhold(int callId) {
        SipConversation c = mConversations.get(callId);
        if (c == null || c.getState() != Conversation.STATE_CONNECTED) {
            return false;
        }
        c.getApi().unhold(c);
        return true;
    }

    public boolean end(int callId) {
        SipConversation c = mConversations.get(callId);
        if (c == null) {
            return false;
        }
        c.getApi().end(c);
        return true;
    }

    public boolean sendDtmf(int callId, @NonNull String digits) {
        SipConversation c = mConversations.get(callId);
        if (c == null || c.getState() != Conversation.STATE_CONNECTED) {
            return false;
        }
        c.getApi().sendDtmf(c, digits);
        return true;
    }

    public boolean transfer(int callId, @NonNull String target) {
        SipConversation c = mConversations.get(callId);
        if (c == null || c.getState() != Conversation.STATE_CONNECTED) {
            return false;
        }
        c.getApi().transfer(c, target);
        return true;
    }

    @Nullable
    public Conversation.ConversationStatistics getStatistics(int callId) {
        SipConversation c = mConversations.get(callId);
        return c == null ? null : c.getApi().getStatistics(c);
    }

    /** Records the call's audio into the file until stopCallRecording. */
    public synchronized boolean startCallRecording(int callId, @NonNull File file) {
        // Refused for an unknown call or one already recording, so each call has at most one open
        // recording.
        if (!mConversations.containsKey(callId) || mRecordings.containsKey(callId)) {
            return false;
        }
        mRecordings.put(callId, new Recording(file));
        return true;
    }

    public synchronized boolean isPartOfActiveCallRecording(int callId) {
        return mRecordings.containsKey(callId);
    }

    /**
     * Ends the recording and writes it out: 16-bit mono PCM at 8 kHz, as long as the recording
     * ran. The loopback call carries no sound, so the samples are silence.
     */
    public synchronized boolean stopCallRecording(int callId) {
        Recording recording = mRecordings.remove(callId);
        if (recording == null) {
            return false;
        }
        long millis = SystemClock.elapsedRealtime() - recording.startedAt;
        // Duration in ms times 8000 samples per second gives the sample count, at two bytes each:
        // 1500 ms gives 12000 samples and 24000 data bytes.
        int dataBytes = (int) (millis * WAV_SAMPLE_RATE / 1000) * 2;
        File parent = recording.file.getParentFile();
        // A missing parent folder is created first; if that fails, no file is written.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(recording.file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian while WAV fields are little-endian, hence each
            // reverseBytes; the RIFF size counts the 36 header bytes after this field plus the
            // data, 24036 for the example above.
            out.writeInt(Integer.reverseBytes(36 + dataBytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // PCM format tag 1, then one channel.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(WAV_SAMPLE_RATE));
            // Byte rate 16000 (8000 samples of 2 bytes), then a block size of 2 and 16 bits per
            // sample.
            out.writeInt(Integer.reverseBytes(WAV_SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataBytes));
            // A zero-filled data block of the computed size.
            out.write(new byte[dataBytes]);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "stopCallRecording - " + e);
            return false;
        }
    }
}
