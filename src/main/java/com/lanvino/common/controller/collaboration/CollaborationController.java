/*
 * Joins a conference from a link and follows its call. parseLink pulls the server and code out of
 * the link. tryToJoinCollabConference then creates a SimpleVccsConference and places the bridge
 * call through the PhoneController, and the id of that call is stored in mConferenceCallId. A link
 * with a PIN stops the join until sendPinAuthentication resumes it. The CallsListener, registered
 * in the constructor and removed only by destroy, matches phone call events against that id: a new
 * conference call fetches XMPP details and schedules chat start, and an ended one resets the
 * state. forceUnsubscribe is the single place that clears the shared conference fields and tells
 * observers.
 */
package com.lanvino.common.controller.collaboration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.account.VccsAccount;
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.pb.VccsConference;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Conference (VCCS) links: tells whether a link is one, joins the conference it names by calling
 * the conference's audio bridge through the phone (asking for a PIN first when the link carries
 * one), and follows that call (see CallsListener, the call listener, and StartCollabChatTask,
 * which starts the conference chat). The conference's moderator features (participants, layouts,
 * recording, locking, screen share) come from the conference server, which this build reaches
 * through no account; they report nothing and change nothing.
 */
public class CollaborationController implements ICollaborationActions {

    private static final String TAG = "CollaborationController";

    /** The chat account a conference's chat is joined with: the first active XMPP account. */
    static class EntityManager {
        private final IAccounts mAccounts;

        EntityManager(IAccounts accounts) {
            mAccounts = accounts;
        }

        /**
         * Null when no account passes the active-XMPP filter; tryToJoinCollabConference treats
         * that null as guest access.
         */
        @Nullable
        Account getXmppChatAccount() {
            return mAccounts.getAccount(AccountsFilter.ACTIVE_XMPP);
        }
    }

    private final Context mContext;
    /**
     * Package-visible, like the other unprefixed fields below, because the static nested
     * CallsListener and StartCollabChatTask read and write them through their controller
     * reference.
     */
    final Settings mSettingsC;
    final IAccounts mAccountsC;
    private final PhoneController mPhone;
    final EntityManager mEntityManager;
    /**
     * One instance per controller; CallsListener asks it for the conference's XMPP account
     * details.
     */
    final ReactiveCollabApi mVccsConferenceApi_rx = new ReactiveCollabApi();
    private final SyncObservableDelegate<ICollaborationObserver> mObservers = new SyncObservableDelegate<>();
    /**
     * BehaviorSubject replays the latest value, so a new subscriber gets missing at once until a
     * chat is set up. toSerialized orders onNext calls made from the timer thread and from other
     * threads.
     */
    final Subject<Optional<CollabXmppChatInfo>> mCollabXmppChatInfoSubject =
            BehaviorSubject.createDefault(Optional.<CollabXmppChatInfo>missing()).toSerialized();
    private final SparseArray<VccsConference.OnVoiceActivityChanged> mVoiceActivity = new SparseArray<>();
    /**
     * Kept in a field so destroy removes the same instance the constructor added.
     */
    private final CallsListener mCallsListener;

    /**
     * Set on each join and cleared by forceUnsubscribe. While it is null, CallsListener ignores
     * every call event.
     */
    @Nullable
    VccsAccount mVccsAccount;
    /**
     * Non-null from a join attempt, including a pending PIN prompt, until forceUnsubscribe.
     * hasVccsConnection and equalsVccsLink read it.
     */
    @Nullable
    SimpleVccsConference mMonitoredConference;
    /**
     * Set only when chat init succeeds, so it can lag behind the subject, which is given the info
     * before init finishes.
     */
    @Nullable
    CollabXmppChatInfo mCollabXmppChatInfo;
    /**
     * True from the moment a join starts until the bridge call is attempted, the conference call
     * appears, or forceUnsubscribe runs. It stays true while a PIN is awaited.
     */
    boolean mCollabConnecting;
    /**
     * Holds the result of leaveConference(true), written when the conference call ends on a
     * registered account.
     */
    boolean mLeaveConferenceInProgress;
    @Nullable
    Disposable mXmppAccountInfoDisposable;
    @Nullable
    Disposable mInitCollabChatDisposable;
    /**
     * -1 means no conference call. isConferenceCall also demands an id above 0, so neither -1 nor
     * 0 ever matches a call.
     */
    private int mConferenceCallId = -1;
    /**
     * Post-incremented on each join that reaches conference creation, so the first conference gets
     * handle 1 and the next gets 2. The handle is passed to getXmppAccountInfo.
     */
    private int mNextHandle = 1;
    private boolean mRecording;

    public CollaborationController(@NonNull Context context, @NonNull Settings settings, @NonNull IAccounts accounts,
                                   @NonNull PhoneController phone) {
        mContext = context;
        mSettingsC = settings;
        mAccountsC = accounts;
        mPhone = phone;
        mEntityManager = new EntityManager(accounts);
        mCallsListener = new CallsListener(this);
        // The listener sees calls from construction on, and keeps a reference to this controller
        // until destroy removes it.
        phone.getCallsApi().addListener(mCallsListener);
    }

    /**
     * Only the listener and the two subscriptions are released here; conference fields and
     * observers are left as they are.
     */
    public void destroy() {
        mPhone.getCallsApi().removeListener(mCallsListener);
        dispose(mXmppAccountInfoDisposable);
        dispose(mInitCollabChatDisposable);
    }

    @NonNull
    public IObservable<ICollaborationObserver> getObservable() {
        return mObservers;
    }

    /** The chat info of the conference, missing while there is none. */
    @NonNull
    public Observable<Optional<CollabXmppChatInfo>> getCollabXmppChatInfoObservable() {
        return mCollabXmppChatInfoSubject;
    }

    ChatApi getChatApi() {
        return BriaGraph.INSTANCE.getChatApi();
    }

    /**
     * Null-safe. The field still refers to the disposed object afterwards, and disposing it again
     * is harmless.
     */
    void dispose(@Nullable Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private void notifyObservers(INotificationAction<ICollaborationObserver> action) {
        mObservers.notifyObservers(action);
    }

    void fireOnCollabError(@StringRes int messageId) {
        notifyObservers(o -> o.onCollabError(messageId));
    }

    void fireOnCollabChatStarted() {
        notifyObservers(ICollaborationObserver::onCollabChatStarted);
    }

    // ------------------------------------------------------------ links

    @Override
    public boolean isCollabAvailable() {
        // Both settings must be true. Each join path and both CallsListener handlers check this
        // first.
        return mSettingsC.getBool(ESetting.FeatureCollaboration) && mSettingsC.getBool(ESetting.CollaborationEnabled);
    }

    /**
     * A conference link is an http(s) URL, or one of the app's own collaboration scheme, whose last
     * path segment is the conference code, e.g. https://meet.example.com/join/ab12cd; null for
     * anything else.
     */
    @Nullable
    @Override
    public SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String link) {
        // Null and empty input return null before Uri.parse is reached.
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        // Trimming first stops surrounding whitespace from ending up in the scheme or the last
        // segment.
        Uri uri = Uri.parse(link.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String code = uri.getLastPathSegment();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase(mContext.getString(R.string.collaboration_scheme)))
                || TextUtils.isEmpty(host) || TextUtils.isEmpty(code) || uri.getPathSegments().size() < 2) {
            return null;
        }
        SipVccsAccountApi.CrackVCCSURLResult result = new SipVccsAccountApi.CrackVCCSURLResult();
        result.outServerName = host;
        result.outConferenceCode = code;
        result.outWebSocketURL = "wss://" + host + "/ws";
        return result;
    }

    @Override
    public boolean equalsVccsLink(String uriString) {
        // The server name compares ignoring case and the code compares exactly. Without a
        // monitored conference, or with a link that does not parse, the result is false.
        SipVccsAccountApi.CrackVCCSURLResult parsed = parseLink(uriString);
        SimpleVccsConference conference = mMonitoredConference;
        return parsed != null && conference != null
                && parsed.outServerName.equalsIgnoreCase(conference.getDetails().outServerName)
                && parsed.outConferenceCode.equals(conference.getDetails().outConferenceCode);
    }

    // ------------------------------------------------------------ joining

    /** Hosting one's own conference needs the conference server. */
    @Override
    public boolean startCollaboration(@Nullable Uri data) {
        // Returns true once a link is handed on; a join failure after that reaches observers only
        // as an event.
        if (data == null) {
            fireOnCollabError(R.string.tCollab_CannotParseLink);
            return false;
        }
        tryToJoinCollabConference(data);
        return true;
    }

    /**
     * Joins the conference of the link. A link with a "pin" query parameter asks for the PIN first
     * (COLLAB_PIN_REQUIRED); sendPinAuthentication then joins with the PIN given, which must be the
     * link's.
     */
    @Override
    public void tryToJoinCollabConference(@Nullable Uri data) {
        // A missing link and disabled collaboration give the same error as a link that does not
        // parse.
        if (!isCollabAvailable() || data == null) {
            fireOnCollabError(R.string.tCollab_CannotParseLink);
            return;
        }
        String link = data.toString();
        // When the same conference is already in a call, observers are told and nothing else
        // changes, so the current call is not dropped.
        if (hasConferenceCall() && equalsVccsLink(link)) {
            notifyObservers(ICollaborationObserver::OnSameVccsJoinRequested);
            return;
        }
        SipVccsAccountApi.CrackVCCSURLResult details = parseLink(link);
        if (details == null) {
            fireOnCollabError(R.string.tCollab_CannotParseLink);
            return;
        }
        // The current conference is left only after the new link has parsed, so a bad link leaves
        // it untouched.
        if (hasConferenceCall()) {
            leaveConference(false);
        }
        // The bridge is always dialled with the first active SIP account; with none, the join ends
        // before any conference state is set.
        Account account = mAccountsC.getAccount(AccountsFilter.ACTIVE_SIP);
        if (account == null) {
            notifyObservers(o -> o.onCollabCallError(new BriaError(0, "No SIP account is available for the conference")));
            return;
        }
        // Guest access later makes CallsListener build a temporary XMPP account from the server's
        // credentials in place of the shared one.
        boolean guest = mEntityManager.getXmppChatAccount() == null;
        SimpleVccsConference conference = new SimpleVccsConference(mNextHandle++, link, details, guest);
        mMonitoredConference = conference;
        mVccsAccount = new VccsAccount(account.getId());
        // onCallEnded reads this state to choose between a normal leave and forceUnsubscribe.
        mVccsAccount.setState(account.isActive() ? EAccountState.REGISTERED : EAccountState.UNREGISTERED);
        mCollabConnecting = true;
        notifyObservers(o -> o.onConferenceChanged(conference));
        notifyObservers(o -> o.onVccsConnectionChanged(true));
        // The join stops here with the conference stored and mCollabConnecting still true;
        // sendPinAuthentication finishes it.
        if (!TextUtils.isEmpty(data.getQueryParameter("pin"))) {
            notifyObservers(ICollaborationObserver::onPinRequired);
            BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide().publishCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null);
            return;
        }
        joinBridge(conference, account);
    }

    @Override
    public void sendPinAuthentication(String password) {
        SimpleVccsConference conference = mMonitoredConference;
        if (conference == null) {
            return;
        }
        // The PIN given must match the link's pin parameter exactly, so "1234" passes only against
        // pin=1234. A mismatch leaves the conference pending, so the PIN can be tried again.
        String pin = Uri.parse(conference.getLink()).getQueryParameter("pin");
        if (pin == null || !pin.equals(password)) {
            notifyObservers(o -> o.onPinSubscriptionFailed("Wrong PIN"));
            return;
        }
        conference.setPin(password);
        notifyObservers(o -> o.onPinSubscriptionSuccess(conference.getLink()));
        // The account is looked up again by id. If it no longer exists, no call is placed and the
        // conference stays in the connecting state.
        Account account = mVccsAccount == null ? null : mAccountsC.getAccount(mVccsAccount.getId());
        if (account != null) {
            joinBridge(conference, account);
        }
    }

    /** Joins under the display name the link gives (the join dialog adds it), else the setting's. */
    private void joinBridge(SimpleVccsConference conference, Account account) {
        // Name fallback: the link's displayname parameter, then the DisplayName setting, then the
        // conference code. A link without the parameter and an empty setting joins as, for
        // example, ab12cd.
        String displayName = Uri.parse(conference.getLink()).getQueryParameter("displayname");
        if (TextUtils.isEmpty(displayName)) {
            displayName = mSettingsC.getStr(ESetting.DisplayName);
        }
        boolean placed = mPhone.call(conference.getBridgeSip(), account.getNickname(),
                TextUtils.isEmpty(displayName) ? conference.getDetails().outConferenceCode : displayName,
                false, false, CallData.ECallType.Generic, CallData.ECallType.Generic, false, 0, true);
        // Cleared whether or not the call was placed, so a failed call does not leave the UI
        // showing connecting.
        mCollabConnecting = false;
        if (!placed) {
            notifyObservers(o -> o.onCollabCallError(mPhone.getLastError()));
            return;
        }
        // The id is recorded only when the outgoing call is marked as VCCS. Otherwise
        // mConferenceCallId stays -1, hasConferenceCall stays false, and CallsListener never
        // matches the call.
        CallData call = mPhone.getOutgoingCall();
        if (call != null && call.isVccsCall()) {
            call.setCollabUrl(conference.getLink());
            mConferenceCallId = call.getCallId();
        }
        // Fired once the call is placed, even when no call id was recorded.
        notifyObservers(ICollaborationObserver::onSelfJoinedConference);
    }

    @Override
    public boolean leaveConference() {
        return leaveConference(false);
    }

    /** Ends the conference call unless it has already ended; the conference is no longer followed. */
    boolean leaveConference(boolean callEnded) {
        // Returns early when no conference is followed, without touching the phone.
        if (mMonitoredConference == null) {
            return false;
        }
        CallData call = getConferenceCall();
        // With callEnded true the call has already gone, so hanging it up is skipped.
        if (!callEnded && call != null) {
            mPhone.hangup(call.getCallId());
        }
        // The reset runs whether or not a call was hung up.
        forceUnsubscribe(null);
        return false;
    }

    void forceUnsubscribe(@Nullable String reason) {
        if (reason != null) {
            Log.d(TAG, "forceUnsubscribe: " + reason);
        }
        // Disposing first stops a pending account-info or chat-init result from acting on the
        // state cleared below.
        dispose(mXmppAccountInfoDisposable);
        dispose(mInitCollabChatDisposable);
        mMonitoredConference = null;
        mVccsAccount = null;
        mConferenceCallId = -1;
        mCollabConnecting = false;
        mCollabXmppChatInfo = null;
        // Emitting missing tells subscribers that any chat info they hold no longer applies.
        mCollabXmppChatInfoSubject.onNext(Optional.missing());
        notifyObservers(o -> o.onVccsConnectionChanged(false));
        notifyObservers(ICollaborationObserver::onCollabEnded);
    }

    // ------------------------------------------------------------ the conference call

    @Override
    public boolean isConferenceCall(int callId) {
        return callId > 0 && callId == mConferenceCallId;
    }

    @Override
    public boolean isConferenceCall(@NonNull CallData call) {
        return isConferenceCall(call.getCallId());
    }

    @Nullable
    @Override
    public CallData getConferenceCall() {
        // The call is looked up live each time, so this is null once the phone no longer knows the
        // id, even while the id is still stored.
        return mConferenceCallId > 0 ? mPhone.getCall(mConferenceCallId) : null;
    }

    @Override
    public boolean hasConferenceCall() {
        return getConferenceCall() != null;
    }

    @Override
    public boolean hasVccsConnection() {
        // True as soon as a join creates a conference, even before a call exists, unlike
        // hasConferenceCall.
        return mMonitoredConference != null;
    }

    @Override
    public boolean isConferenceLive() {
        return hasConferenceCall();
    }

    @Override
    public boolean isCollabStatusConnecting() {
        return mCollabConnecting;
    }

    @Nullable
    @Override
    public SimpleVccsConference getMonitoredConference() {
        return mMonitoredConference;
    }

    @Nullable
    @Override
    public CollabXmppChatInfo getConferenceChatInfo() {
        return mCollabXmppChatInfo;
    }

    @NonNull
    @Override
    public ReactiveCollabApi rx() {
        return mVccsConferenceApi_rx;
    }

    // ------------------------------------------------------------ server side features

    @Override
    public boolean isRecordingPossible(int accountId) {
        return false;
    }

    @Override
    public boolean getNetworkRecordingStatus() {
        return mRecording;
    }

    @Override
    public void setRecordingCall(boolean start) {
        mRecording = false;
    }

    @Override
    public void setNetworkRecording(boolean muteState) {
    }

    @Override
    public boolean isScreenshareActive() {
        return false;
    }

    @Nullable
    @Override
    public String getScreenshareUrl() {
        return null;
    }

    @Nullable
    @Override
    public ScreenShareConfig GetScreenShareConfig() {
        return null;
    }

    @Override
    public boolean isAlternativeScreenshareAvailable() {
        return false;
    }

    @Override
    public void setScreenSharePresenter(int participantId) {
    }

    @Override
    public boolean hasAssignedVideoFloor() {
        return false;
    }

    @Override
    public void setVideoFloor(int participantId) {
    }

    @Override
    public int getVideoLayout() {
        return 0;
    }

    @Override
    public void setVideoLayout(VccsConference.VideoLayout layout) {
    }

    @Override
    public boolean isMuteAllParticipants() {
        return false;
    }

    @Override
    public void setMuteAllParticipant(boolean muteState) {
    }

    @Override
    public boolean isLockBridgeMute() {
        return false;
    }

    @Override
    public void setLockBridgeMute(boolean muteState) {
    }

    @Override
    public boolean isConferenceLocked() {
        return false;
    }

    @Override
    public void setLockConference(boolean muteState) {
    }

    @Override
    public boolean isNetworkMuted() {
        return false;
    }

    @Override
    public void networkMute(boolean doMute) {
    }

    @Override
    public boolean isChimeActive() {
        return false;
    }

    @Override
    public void setChime(boolean isEnabled) {
    }

    @Override
    public void kickParticipant(int participantId) {
    }

    @Override
    public void muteParticipant(boolean muteState, int participantId) {
    }

    @Override
    public SparseArray<VccsConference.OnVoiceActivityChanged> getVoiceActivityChangeList() {
        // The field itself is returned, so callers see and change the same array.
        return mVoiceActivity;
    }

    /**
     * Call listener that ties call events to the monitored VCCS conference. It starts collab chat when
     * the conference call appears and leaves or unsubscribes when that call ends.
     */
    static class CallsListener extends CallsApiAdapter {
        final CollaborationController collaborationController;

        CallsListener(final CollaborationController collaborationController) {
            super();
            this.collaborationController = collaborationController;
        }

        @SuppressLint("RxSubscribeOnError")
        @Override
        public void onNewCall(@NonNull final CallInfo call, final boolean isHoldRequested) {
            // Both handlers check availability before anything else, so disabling collaboration
            // stops all conference handling here.
            if (!this.collaborationController.isCollabAvailable()) {
                Log.d("CollaborationController", "Not VCCS-capable, ignoring..");
                return;
            }
            if (!call.isVccsCall()) {
                return;
            }
            // Both handlers need a VCCS account and a monitored conference with details, otherwise
            // there is nothing to subscribe to or end.
            if (this.collaborationController.mVccsAccount == null || this.collaborationController.mMonitoredConference == null || this.collaborationController.mMonitoredConference.getDetails() == null) {
                Log.w("CollaborationController", "No conference active, cannot end subscription");
                return;
            }
            // Only the conference's own call starts chat setup; other VCCS calls are ignored.
            if (this.collaborationController.isConferenceCall(call.getCallId())) {
                this.collaborationController.mCollabConnecting = false;
                // Any earlier XMPP info request is disposed first, so only the latest result starts
                // chat.
                this.collaborationController.dispose(this.collaborationController.mXmppAccountInfoDisposable);
                // forceUnsubscribe disposes this subscription before it clears
                // mMonitoredConference, which the callback below reads again when it runs.
                this.collaborationController.mXmppAccountInfoDisposable = this.collaborationController.mVccsConferenceApi_rx.getXmppAccountInfo((this.collaborationController.mVccsAccount == null) ? -1 : this.collaborationController.mVccsAccount.getId(), this.collaborationController.mMonitoredConference.getHandle(), this.collaborationController.mMonitoredConference.isGuestAccess()).subscribe(accountInfo -> {
                    // Both the guest account and the chat task take their credentials from this
                    // one event.
                    final VccsConference.XMPPAccountInfoEvent event = accountInfo.getData();
                    // By default the shared XMPP chat account is used. Guest access replaces it with a
                    // temporary account built from the event's credentials.
                    Account account = this.collaborationController.mEntityManager.getXmppChatAccount();
                    if (this.collaborationController.mMonitoredConference.isGuestAccess()) {
                        // The template starts from the generic XMPP template, and only the fields
                        // set below differ from it.
                        final AccountTemplate template = new AccountTemplate("Direct VCCS", this.collaborationController.mSettingsC.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Xmpp));
                        template.set(EAccountSetting.AccountName, "Collab XMPP");
                        template.set(EAccountSetting.DisplayName, event.getDisplayName());
                        // Only the user part of the event's user name is stored.
                        template.set(EAccountSetting.UserName, SipAddressUtils.getUser(event.getUserName()));
                        template.set(EAccountSetting.Password, event.getPassword());
                        template.set(EAccountSetting.Domain, event.getDomain());
                        template.set(EAccountSetting.OutProxy, event.getProxy());
                        // If creation reports an error, the account stays as the shared chat account,
                        // which may be null.
                        final IAccounts.CreateAccountResult res = this.collaborationController.mAccountsC.createTemporaryAccount(template);
                        if (res.error == null) {
                            account = res.account;
                            // The temporary account is enabled before use, so chat can sign in
                            // with it.
                            this.collaborationController.mAccountsC.enableAccount(account);
                        }
                    }
                    // Emitting missing clears chat state that observers may still hold from an earlier
                    // conference.
                    if (account == null) {
                        this.collaborationController.mCollabXmppChatInfo = null;
                        this.collaborationController.mCollabXmppChatInfoSubject.onNext(Optional.missing());
                        Log.w("CollaborationController", "No valid XMPP account for chat");
                    }
                    else {
                        // Chat init is delayed 1.5 s on a new Timer for each call.
                        final Timer timer = new Timer();
                        // The task reaches the controller through this listener.
                        final TimerTask chatTask = new  StartCollabChatTask(this, event, account);
                        // The wrapper cancels the timer in a finally block, so the timer thread
                        // ends even when chat start throws.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    chatTask.run();
                                }
                                finally {
                                    timer.cancel();
                                }
                            }
                        }, 1500L);
                    }
                }, error -> {
                    // Only CollabConferenceFailure is shown to the user; other errors are only logged.
                    if (error instanceof CollabConferenceFailure) {
                        Log.e("CollaborationController", "XMPP failure. Reason: " + ((CollabConferenceFailure)error).getFailureReason());
                        this.collaborationController.fireOnCollabError(R.string.tCollab_Error_XmppConnection);
                    }
                    else {
                        Log.e("CollaborationController", "message: ", error);
                    }
                });
            }
        }

        /**
         * These guards match onNewCall's, so an ended call is ignored unless a conference and its
         * account are both set.
         */
        @Override
        public void onCallEnded(@NonNull final CallInfo call, final boolean administrivia) {
            if (!this.collaborationController.isCollabAvailable()) {
                Log.d("CollaborationController", "Not VCCS-capable, ignoring..");
                return;
            }
            if (!call.isVccsCall()) {
                return;
            }
            if (this.collaborationController.mVccsAccount == null || this.collaborationController.mMonitoredConference == null || this.collaborationController.mMonitoredConference.getDetails() == null) {
                Log.w("CollaborationController", "No conference active, cannot end subscription");
                return;
            }
            final CallData conferenceCall = this.collaborationController.getConferenceCall();
            Log.d("CollaborationController", "onCallEnded: Conference call = " + conferenceCall + ", endedCall = " + call);
            // The state logged here is the one set at join; it decides the branch below.
            Log.d("CollaborationController", "onCallEnded: VccsAccount State = " + this.collaborationController.mVccsAccount.getState());
            // Call ids are compared, and a null conference call never matches.
            if (conferenceCall != null && call.getCallId() == conferenceCall.getCallId()) {
                // A registered account can leave normally. Otherwise the account cannot signal, so the
                // subscription is dropped by force.
                if (this.collaborationController.mVccsAccount.getState() == EAccountState.REGISTERED) {
                    this.collaborationController.setRecordingCall(false);
                    // leaveConference(true) skips the hangup and goes straight to
                    // forceUnsubscribe.
                    this.collaborationController.mLeaveConferenceInProgress = this.collaborationController.leaveConference(true);
                }
                else {
                    Log.d("CollaborationController", "onCallEnded: vccs acc state is not registered,call force unsubscribe");
                    // Clears the same state a normal leave would, without leaveConference's
                    // checks.
                    this.collaborationController.forceUnsubscribe(null);
                }
            }
        }
    }

    /**
     * Starts collaboration chat with the XMPP details from a conference call. It runs on a
     * java.util.Timer thread 1500 ms after it is scheduled, not on the thread that delivered the
     * event.
     */
    static class StartCollabChatTask extends TimerTask {
        /**
         * Kept only to reach the controller.
         */
        final  CallsListener outer;
        final VccsConference.XMPPAccountInfoEvent event;
        final Account account;

        StartCollabChatTask(final  CallsListener outer, final VccsConference.XMPPAccountInfoEvent event, final Account account) {
            super();
            this.outer = outer;
            this.event = event;
            this.account = account;
        }

        @Override
        public void run() {
            // Every field comes from the event; the user name is kept whole here, unlike the guest
            // account, which keeps only the user part.
            final CollabXmppChatInfo chatInfo =
                    new CollabXmppChatInfo(
                            event.getDomain(),
                            event.getProxy(),
                            event.getPort(),
                            event.getChatRoomJid(),
                            event.getUserName(),
                            event.getPassword());

            // Chat info is published before initCollabChat finishes, so subscribers receive it even if
            // chat setup later fails.
            outer.collaborationController.mCollabXmppChatInfoSubject.onNext(Optional.strict(chatInfo));

            // The subscription is stored so that forceUnsubscribe and destroy can dispose it.
            outer.collaborationController.mInitCollabChatDisposable =
                    outer.collaborationController.getChatApi()
                            .initCollabChat(chatInfo.getChatRoomJid(), chatInfo.getUsername(), chatInfo.getPassword(), account)
                            .subscribe(
                                    emptyOpt -> {
                                        // The field is set only on success, so a failed init leaves
                                        // its earlier value in place.
                                        outer.collaborationController.mCollabXmppChatInfo = chatInfo;
                                        // Observers hear of the chat only after the field is set,
                                        // so getConferenceChatInfo is already filled when they
                                        // react.
                                        Log.i("CollaborationController", "onXMPPAccountInfo: " + outer.collaborationController.mCollabXmppChatInfo);
                                        outer.collaborationController.fireOnCollabChatStarted();
                                    },
                                    throwable -> {
                                        Log.i("CollaborationController", "onXMPPAccountInfo: Error" + throwable.getMessage());
                                        // A failure reaches observers only as the XMPP connection
                                        // error string.
                                        outer.collaborationController.fireOnCollabError(R.string.tCollab_Error_XmppConnection);
                                    }
                            );
        }
    }
}
