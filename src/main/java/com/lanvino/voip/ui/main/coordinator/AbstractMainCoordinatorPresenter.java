package com.lanvino.voip.ui.main.coordinator;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.voip.ui.main.dialer.DialerScreen;

/**
 * What the main activity's coordinators do for the intents they receive: call a number from a
 * call intent, or put it in the dialer, and join a collaboration conference from its link.
 */
public abstract class AbstractMainCoordinatorPresenter extends AbstractPresenter {

    private static final String TAG = "AbstractMainCoordinatorPresenter";

    public enum Events implements IPresenterEventTypeEnum {
        /** Data: the dialer's bundle, with the number under DialerScreen.KEY_DIAL_NUMBER. */
        SHOW_DIALER,
        /** Data: the text to show. */
        SHOW_TOAST
    }

    /**
     * A call intent: what could be parsed from it (missing when it could not be parsed) and
     * whether the missed-call notification goes away with it.
     */
    public static class IntentCallInfo {
        @NonNull
        public final Optional<CallIntentParseResult> parseResult;
        public final boolean clearMissedCallNotification;

        public IntentCallInfo(@NonNull Optional<CallIntentParseResult> parseResult, boolean clearMissedCallNotification) {
            this.parseResult = parseResult;
            this.clearMissedCallNotification = clearMissedCallNotification;
        }
    }

    /**
     * A call intent that asks to dial places the call, with video when asked; any other shows
     * its number in the dialer. An intent that could not be parsed, or has no number, opens the
     * dialer empty.
     */
    public void attemptIntentCall(@NonNull IntentCallInfo info) {
        if (info.clearMissedCallNotification) {
            // The missed-call notification follows the unread missed calls.
            BriaGraph.INSTANCE.getCallLogApi().markAllRead()
                    .subscribe(done -> { }, e -> CrashInDebug.with(TAG, e));
        }
        CallIntentParseResult result = info.parseResult.asNullable();
        String number = result == null ? null : result.getCleanNumber();
        Bundle dialerArgs = new Bundle();
        if (TextUtils.isEmpty(number)) {
            Log.w(TAG, "No number in the call intent");
            firePresenterEvent(Events.SHOW_DIALER, dialerArgs);
            return;
        }
        if (!result.isDialRequested()) {
            dialerArgs.putString(DialerScreen.Companion.getKEY_DIAL_NUMBER(), number);
            firePresenterEvent(Events.SHOW_DIALER, dialerArgs);
            return;
        }
        String nickname = findAccountNickname(result.getAccountName());
        PhoneController phoneCtrl = BriaGraph.INSTANCE.getPhoneCtrl();
        boolean placed = result.isVideoRequested()
                ? phoneCtrl.callVideo(number, nickname, result.getDisplayName())
                : phoneCtrl.call(number, nickname, result.getDisplayName(), CallData.ECallType.Generic);
        BriaError error = placed ? null : phoneCtrl.getLastError();
        if (error != null) {
            firePresenterEvent(Events.SHOW_TOAST, error.getDescription());
        }
    }

    /** The nickname of the account the intent names (by nickname or identifier), or null. */
    @Nullable
    private String findAccountNickname(@Nullable String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            return null;
        }
        IAccounts accounts = BriaGraph.INSTANCE.getAccounts();
        Account account = accounts.getAccountByNickname(accountName);
        if (account == null) {
            account = accounts.getAccount(accountName);
        }
        return account == null ? null : account.getNickname();
    }

    /**
     * Joins the conference of a collaboration link; the controller reports what goes wrong.
     */
    public void handleVccsIntent(@Nullable Uri uri) {
        if (uri == null) {
            return;
        }
        offloadLightWork(() -> BriaGraph.INSTANCE.getCollaborationController().tryToJoinCollabConference(uri));
    }
}
