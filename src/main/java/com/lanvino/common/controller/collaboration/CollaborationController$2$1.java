package com.lanvino.common.controller.collaboration;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.rendator.sdk.pb.VccsConference;

import java.util.TimerTask;

/**
 * Starts collaboration chat with the XMPP details from a conference call. It runs on a
 * java.util.Timer thread 1500 ms after it is scheduled, not on the thread that delivered the
 * event.
 */
class CollaborationController$2$1 extends TimerTask {
    final  CollaborationController$2 outer;
    final VccsConference.XMPPAccountInfoEvent event;
    final Account account;

    CollaborationController$2$1(final  CollaborationController$2 outer, final VccsConference.XMPPAccountInfoEvent event, final Account account) {
        super();
        this.outer = outer;
        this.event = event;
        this.account = account;
    }

    @Override
    public void run() {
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

        outer.collaborationController.mInitCollabChatDisposable =
                outer.collaborationController.getChatApi()
                        .initCollabChat(chatInfo.getChatRoomJid(), chatInfo.getUsername(), chatInfo.getPassword(), account)
                        .subscribe(
                                emptyOpt -> {
                                    // The field is set only on success, so a failed init leaves
                                    // its earlier value in place.
                                    outer.collaborationController.mCollabXmppChatInfo = chatInfo;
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
