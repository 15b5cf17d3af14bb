package com.lanvino.common.controller.collaboration;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.SipAddressUtils;
import com.rendator.sdk.pb.VccsConference;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Call listener that ties call events to the monitored VCCS conference. It starts collab chat when
 * the conference call appears and leaves or unsubscribes when that call ends.
 */
class CollaborationController$2 extends CallsApiAdapter {
    final CollaborationController collaborationController;

    CollaborationController$2(final CollaborationController collaborationController) {
        super();
        this.collaborationController = collaborationController;
    }

    @SuppressLint("RxSubscribeOnError")
    @Override
    public void onNewCall(@NonNull final CallInfo call, final boolean isHoldRequested) {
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
            this.collaborationController.mXmppAccountInfoDisposable = this.collaborationController.mVccsConferenceApi_rx.getXmppAccountInfo((this.collaborationController.mVccsAccount == null) ? -1 : this.collaborationController.mVccsAccount.getId(), this.collaborationController.mMonitoredConference.getHandle(), this.collaborationController.mMonitoredConference.isGuestAccess()).subscribe(accountInfo -> {
                final VccsConference.XMPPAccountInfoEvent event = accountInfo.getData();
                // By default the shared XMPP chat account is used. Guest access replaces it with a
                // temporary account built from the event's credentials.
                Account account = this.collaborationController.mEntityManager.getXmppChatAccount();
                if (this.collaborationController.mMonitoredConference.isGuestAccess()) {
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
                    final TimerTask chatTask = new  CollaborationController$2$1(this, event, account);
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
        Log.d("CollaborationController", "onCallEnded: VccsAccount State = " + this.collaborationController.mVccsAccount.getState());
        // Call ids are compared, and a null conference call never matches.
        if (conferenceCall != null && call.getCallId() == conferenceCall.getCallId()) {
            // A registered account can leave normally. Otherwise the account cannot signal, so the
            // subscription is dropped by force.
            if (this.collaborationController.mVccsAccount.getState() == EAccountState.REGISTERED) {
                this.collaborationController.setRecordingCall(false);
                this.collaborationController.mLeaveConferenceInProgress = this.collaborationController.leaveConference(true);
            }
            else {
                Log.d("CollaborationController", "onCallEnded: vccs acc state is not registered,call force unsubscribe");
                this.collaborationController.forceUnsubscribe(null);
            }
        }
    }
}
