/*
 * Routes intents that reach the main activity to screens of the main coordinator, or to the
 * presenter for calls and collaboration links. handle queues the intent with the ScreenManager
 * unless the activity is resumed and a coordinator exists, and it skips intents already flagged as
 * handled. It then switches on the action. Widget, notification and shortcut actions open fixed
 * screens with arguments in a Bundle, ACTION_SEND goes to handleActionSend, and unrecognised
 * actions are tried as calls and then as collaboration links. Two cases break out of the switch
 * and open the dialer afterwards.
 */
package com.lanvino.voip.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.coordinator.AbstractMainCoordinatorPresenter;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.im.ConversationListDataProvider;
import com.lanvino.voip.ui.main.misc.EScreenList;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MainCoordinatorIntentHandler extends AbstractIntentHandler {

    private static final String TAG = "MainCoordinatorIntentHandler";

    /**
     * Holds the subscription from the latest markAllRead call so that the next call can dispose it
     * before starting new work.
     */
    @Nullable
    private Disposable mClearMissedCallsDisposable;

    /**
     * Receives validated call attempts and collaboration-scheme URIs from this handler.
     */
    private final AbstractMainCoordinatorPresenter mPresenter;

    public MainCoordinatorIntentHandler(@NonNull Activity owner,
                                        @NonNull ScreenManager manager,
                                        @NonNull ICoordinator coordinator,
                                        AbstractMainCoordinatorPresenter presenter) {
        super(owner, manager, coordinator);
        mPresenter = presenter;
    }

    /**
     * Returns true when the intent was consumed or had already been handled. Returns false when it
     * was queued or not recognised.
     */
    @CheckResult
    @Override
    public boolean handle(@NonNull Intent intent) {
        // If the activity is not resumed or no coordinator exists yet, the intent is saved via
        // queuePendingIntent and false is returned without navigating.
        if (getManager().getActivityState() != EActivityState.RESUMED || getCoordinator() == null) {
            getManager().queuePendingIntent(intent);
            Log.i(TAG, "Queued " + intent + ", activity was " + getManager().getActivityState() + ", coordinator was " + getCoordinator());
            return false;
        }

        // An intent that carries the handled flag returns true without opening anything again.
        if (ScreenManager.hasHandledIntentFlag(intent)) {
            Log.i(TAG, "Intent " + intent + " already handled, not handling again!");
            return true;
        }
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG,"About to handle intent: " + intent);
        }

        // String.valueOf turns a null action or scheme into the text "null", so the switch and the
        // later equals calls never receive null.
        String action = String.valueOf(intent.getAction());
        String uriScheme = String.valueOf(intent.getScheme());
        // One Bundle is shared by the cases that need arguments. Cases that pass it without adding
        // anything open their screen with an empty Bundle.
        Bundle args = new Bundle();

        switch (action) {
            // The phone widget and CALL_BUTTON break instead of returning, so they reach the
            // dialer navigation after the switch.
            case "ACTION_WIDGET_SMP_PHONE":
                Analytics.send("widget_interaction");
                break;
            case "android.intent.action.CALL_BUTTON":
                break;
            case "ACTION_WIDGET_SMP_CONTACTS":
                getCoordinator().flow().goTo(EScreenList.CONTACT_ROOT_SCREEN);
                Analytics.send("widget_interaction");
                return true;
            case "INTENT_ACTION_SHOW_CONTACT":
                // CONTACTS is the default whenever the extras lack CONTACT_TYPE.
                GlobalConstants.EContactsFilterType type = GlobalConstants.EContactsFilterType.CONTACTS;
                Bundle extras = intent.getExtras();
                if(extras == null) {
                    // With no extras, nothing opens, yet true is still returned.
                    CrashInDebug.with(TAG, "intent.getExtras() is null. intent: " + intent);
                } else {
                    if(extras.containsKey("CONTACT_TYPE")) {
                        type = (GlobalConstants.EContactsFilterType) extras.getSerializable("CONTACT_TYPE");
                    }
                    EScreenList screen = EScreenList.CONTACT_DISPLAY;
                    // Only BUDDIES with sub type "XMPP" opens the buddy display. For example,
                    // BUDDIES with no sub type reads "" and opens CONTACT_DISPLAY. All extras are
                    // forwarded to the chosen screen.
                    if(type == GlobalConstants.EContactsFilterType.BUDDIES && extras.getString("CONTACT_SUB_TYPE", "").equals("XMPP")) {
                        screen = EScreenList.BUDDY_DISPLAY;
                    }
                    getCoordinator().flow(extras).goTo(screen);
                }
                return true;
            case "com.lanvino.voip.action.DECLINE_REMINDER": {
                String reminderName = intent.getStringExtra("KEY_CALL_REMINDER_NAME");
                String reminderDate = intent.getStringExtra("KEY_CALL_REMINDER_DATE");
                // Both reminder extras must be present. If either is missing, the call log opens
                // with no reminder arguments.
                if (reminderName != null && reminderDate != null) {
                    args.putString("KEY_CALL_REMINDER_NAME", reminderName);
                    args.putString("KEY_CALL_REMINDER_DATE", reminderDate);
                }
                getCoordinator().flow(args).goTo(EScreenList.CALL_LOG_LIST);
                return true;
            }
            case "NOTIFICATION_VOIP_MISSED_CALL":
                getCoordinator().flow(args).goTo(EScreenList.CALL_LOG_LIST);
                return true;
            case "ACTION_WIDGET_SMP_CALL_LOG":
                getCoordinator().flow(args).goTo(EScreenList.CALL_LOG_LIST);
                Analytics.send("widget_interaction");
                return true;
            case "ACTION_SEND_SMS":
                String from = intent.getStringExtra("SEND_SMS_FROM");
                Account account = BriaGraph.INSTANCE.getAccounts().getAccountByNickname(from);
                // The conversation opens only when the account exists, the account has SMS enabled
                // and the global Sms setting is on. Otherwise nothing opens, but true is still
                // returned.
                if(account != null && account.getBool(EAccountSetting.IsSMS) && BriaGraph.INSTANCE.getSettings().getBool(ESetting.Sms)) {
                    // Starts asynchronous marking of call logs as read before opening the SMS
                    // conversation. Navigation does not wait for it.
                    markAllRead();
                    String to = intent.getStringExtra("SEND_SMS_TO");
                    ArrayList<String> smsNumbers = new ArrayList<String>();
                    smsNumbers.add(to);
                    args.putInt("CONVERSATION_TYPE", ChatType.SMS.getTypeId());
                    args.putStringArrayList("SMS_NUMBERS", smsNumbers);
                    args.putString("KEY_ACCOUNT", from);
                    getCoordinator().flow(args).goTo(EScreenList.CONVERSATION);
                }
                return true;
            case "ACTION_WIDGET_SMP_IM":
                getCoordinator().flow().goTo(EScreenList.CONVERSATION_LIST);
                Analytics.send("widget_interaction");
                return true;

            case "NOTIFICATION_UNREAD_IM":
            case "NOTIFICATION_UNREAD_SMS":
            case "INTENT_NOTIFICATION_FILE_TRANSFER":
            case "INTENT_NOTIFICATION_UNREAD_CHAT_ROOM":
                Analytics.send("im_unread_notification_click");

                // A value of -1 means no session key. Any key of 0 or more opens that conversation
                // directly.
                Long key = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", -1);
                boolean isGroupChat = intent.getBooleanExtra("NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT", false);
                if (key >= 0) {
                    // The chat-room action or a group-chat flag stores the key as CHAT_ROOM.
                    // Everything else stores it as CONVERSATION_ID.
                    if ("INTENT_NOTIFICATION_UNREAD_CHAT_ROOM".equals(action) || isGroupChat) {
                        args.putLong("CHAT_ROOM", key);
                    } else {
                        args.putLong("CONVERSATION_ID", key);
                    }
                    getCoordinator().flow(args).goTo(EScreenList.CONVERSATION);
                } else {
                    // Without a key, the conversation list opens filtered by the action. For
                    // example, NOTIFICATION_UNREAD_SMS gives the SMS filter, while the
                    // file-transfer action falls to the IM default.
                    if ("NOTIFICATION_UNREAD_IM".equals(action)) {
                        args.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.IM);
                    } else if ("NOTIFICATION_UNREAD_SMS".equals(action)) {
                        args.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.SMS);
                    } else if ("INTENT_NOTIFICATION_UNREAD_CHAT_ROOM".equals(action)) {
                        args.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.CHAT_ROOM);
                    } else {
                        // Navigate to im conversation list as default
                        args.putSerializable("SESSION_TYPE", ConversationListDataProvider.FilterType.IM);
                    }

                    getCoordinator().flow(args).goTo(EScreenList.CONVERSATION_LIST);
                }
                return true;

            case "ACTION_WIDGET_SMP_SETTINGS":
                getCoordinator().flow().goTo(EScreenList.SETTINGS);
                Analytics.send("widget_interaction");
                return true;
            case "NOTIFICATION_VOIP_VOICE_MAIL":
                String phoneNumber = getVoicemailNumber();
                // If no voicemail number is found, nothing opens but true is returned.
                if (phoneNumber != null) {
                    args.putString(DialerScreen.Companion.getKEY_DIAL_NUMBER(), phoneNumber);
                    if (Utils.System.isChromebook(getActivity())) {
                        // On a Chromebook the dialer navigation is handed to
                        // scheduleForegroundWork with a delay argument of 100 instead of running
                        // at once. The lambda captures the shared args Bundle.
                        ThreadExecutors.scheduleForegroundWork(() -> getCoordinator().flow(args).goTo(EScreenList.DIALER), 100);
                    } else {
                        getCoordinator().flow(args).goTo(EScreenList.DIALER);
                    }
                }
                return true;
            case "INTENT_ACTION_SHOW_ACCOUNTS": {
                // Navigate to the settings when the Accounts element is hidden
                if(ClientConfig.get().getGuiVisibilities().get(EGuiElement.Accounts) == (EGuiVisibility.Hidden)){
                    getCoordinator().flow().goTo(EScreenList.SETTINGS);
                } else {
                    getCoordinator().flow().goTo(EScreenList.ACCOUNT_LIST);
                }
                return true;
            }
            case "NOTIFICATION_NEW_BUDDY_REQUEST":
                // Uses its own Bundle, which carries only the buddy-request flag.
                Bundle buddyArgs = new Bundle();
                buddyArgs.putBoolean("INTENT_NOTIFICATION_NEW_BUDDY_REQUEST", true);
                getCoordinator().flow(buddyArgs).goTo(EScreenList.CONTACT_ROOT_SCREEN);
                return true;
            case "NOTIFICATION_HDA":
                getCoordinator().flow().goTo(EScreenList.HELP_DESK);
                return true;

            case "com.lanvino.voip.action.START_CHAT":
                // Copies all extras into a new Bundle, or uses an empty Bundle when the intent has
                // none.
                Bundle startChatExtras = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                getCoordinator().flow(startChatExtras).goTo(EScreenList.CONVERSATION);
                return true;

            case "com.lanvino.voip.action.SHOW_CALL_HISTORY":
                Bundle callHistoryExtras = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                getCoordinator().flow(callHistoryExtras).goTo(EScreenList.CALL_LOG_LIST);
                return true;

            case "FAST_SHORTCUT_ACTION_CALL":
                // The call shortcut goes through the same validation as other call actions. Its
                // result is ignored, and true is returned either way.
                handleCallActions(intent, action, uriScheme);
                return true;
            case "FAST_SHORTCUT_ACTION_MESSAGE":
                // Stores the action string itself under a key of the same name.
                args.putString("FAST_SHORTCUT_ACTION_MESSAGE", intent.getAction());
                getCoordinator().flow(args).goTo(EScreenList.CONVERSATION_LIST);
                return true;

            case Intent.ACTION_SEND:
                // Returns handleActionSend's result directly, which is false for unsupported
                // content.
                return handleActionSend(intent);
            // ACTION_VIEW shares the default branch. The intent is tried first as a call and then
            // as a collaboration link. If both decline, an error is logged and false is returned.
            case Intent.ACTION_VIEW:
            default:
                if (handleCallActions(intent, action, uriScheme)){
                    return true;
                }
                if(handleOtherActions(intent, action, uriScheme)){
                    return true;
                }
                Log.e(TAG, "What's this? " + action + ": " + intent);
                return false;
        }

        // Only the phone widget and CALL_BUTTON cases reach this point.
        if (Utils.System.isChromebook(getActivity())) {
            ThreadExecutors.scheduleForegroundWork(() -> getCoordinator().flow().goTo(EScreenList.DIALER), 100);
        } else {
            getCoordinator().flow().goTo(EScreenList.DIALER);
        }
        return true;
    }

    /**
     * Accepts only text/plain with non-empty EXTRA_TEXT, and passes that text to the conversation
     * list with the share flag set. Every other case returns false without navigating.
     */
    private boolean handleActionSend(Intent intent) {
        ICoordinator coordinator = getCoordinator();

        // The coordinator is checked again here, and false is returned if it is null.
        if (coordinator == null) {
            CrashInDebug.with(TAG, "No coordinator..");
            return false;
        }

        if (!TextUtils.equals(intent.getType(), "text/plain")) {
            Log.fail(TAG, "Unsupported mime type: " + intent.getType());
            return false;
        }

        String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(shareText)) {
            Log.d(TAG, "Empty string.");
            return false;
        }

        Bundle args = new Bundle();

        args.putBoolean("KEY_SHARE_TEXT", true);
        args.putString("KEY_SHARE_TEXT_VALUE", shareText);

        coordinator.flow(args).goTo(EScreenList.CONVERSATION_LIST);
        return true;
    }

    /**
     * Returns the voicemail number of the first account whose VMNumber is non-blank after
     * trimming. Failing that, it returns the primary account's number if that is non-empty, or
     * null otherwise.
     */
    private String getVoicemailNumber() {
        // get first account with existing vmNumber
        Account account = null;
        for(Account candidate : BriaGraph.INSTANCE.getAccounts().getAccounts()) {
            if (candidate.getStr(EAccountSetting.VMNumber) != null && !candidate.getStr(EAccountSetting.VMNumber).trim().isEmpty()) {
                account = candidate;
                break;
            }
        }
        // if account is null or vm not set get vm number of primary account
        if(account == null) {
            // Fallback used only when the loop found no account with a non-blank number.
            account = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
        }
        if(account != null) {
            String vmNumber = account.getStr(EAccountSetting.VMNumber);
            if(!TextUtils.isEmpty(vmNumber)) {
                return vmNumber;
            }
        }
        return null;
    }

    private boolean handleOtherActions(@NonNull Intent intent,
                                       @NonNull String action,
                                       @NonNull String uriScheme) {

        // Compares the scheme with the collaboration scheme string resource. A match hands the
        // intent's data URI to the presenter and returns true.
        if (uriScheme.equals(getActivity().getString(R.string.collaboration_scheme))) {
            mPresenter.handleVccsIntent(intent.getData());
            return true;
        }

        return false;
    }

    private boolean handleCallActions(@NonNull Intent intent,
                                        @NonNull String action,
                                        @NonNull String uriScheme) {
        // The sets are rebuilt on each call. In the two custom actions, "com.lanvino.voip" is
        // replaced by the running package name, so a build under another package name matches its
        // own call actions.
        Set<String> actions = new HashSet<>(Arrays.asList(
                Intent.ACTION_VIEW,
                Intent.ACTION_DIAL,
                Intent.ACTION_CALL,
                Intent.ACTION_CALL_PRIVILEGED,
                "FAST_SHORTCUT_ACTION_CALL"
        ));
        Set<String> specialActions = new HashSet<>(Arrays.asList(
                "com.lanvino.voip.action.CALL".replace("com.lanvino.voip", getActivity().getPackageName()),
                "com.lanvino.voip.action.CALL_NATIVE_PROMPT".replace("com.lanvino.voip", getActivity().getPackageName())
        ));
        actions.addAll(specialActions);

        // Accepted schemes are four fixed ones plus three read from string resources. The set
        // drops any duplicates among them.
        Set<String> schemes = new HashSet<>(Arrays.asList(
                "cpctel",
                "tel",
                "sip",
                "callto"
        ));
        Set<String> localSchemes = new HashSet<>(Arrays.asList(
                getActivity().getString(R.string.CallIntentScheme1),
                getActivity().getString(R.string.CallIntentScheme2),
                getActivity().getString(R.string.CallIntentScheme3)
        ));
        schemes.addAll(localSchemes);

        // Validator.isValidCallUriScheme decides from the action, the scheme and the two sets.
        boolean validate = Validator.isValidCallUriScheme(action, uriScheme, actions, schemes);
        Log.i(TAG, "Call intent validation: " + validate);

        // Short-circuits, so attemptCall runs only after validation passes. An invalid intent
        // returns false, which lets the default branch try handleOtherActions.
        return validate && attemptCall(intent);
    }

    private boolean attemptCall(@NonNull Intent intent) {
        boolean clearMissedCallNotif = intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false);
        CallIntentParseResult result;
        // A parse failure is logged and becomes an empty Optional. The presenter still receives
        // the attempt together with the clear-missed-call flag.
        try {
            result = new CallIntentParseResult(intent);
        } catch (Exception e) {
            Log.w(TAG, "Error parsing call Intent " + intent, e);
            result = null;
        }

        AbstractMainCoordinatorPresenter.IntentCallInfo callIntentInfo =
                new AbstractMainCoordinatorPresenter.IntentCallInfo(Optional.fromNullable(result), clearMissedCallNotif);
        mPresenter.attemptIntentCall(callIntentInfo);

        // Always true once reached, even when parsing failed.
        return true;
    }

    /**
     * Disposes any previous subscription first, so only the latest request's subscription is held.
     * It then merges marking the call log as read with marking the push-to-talk log as seen, the
     * latter only when push-to-talk is enabled.
     */
    private void markAllRead() {
        dispose(mClearMissedCallsDisposable);
        ArrayList<Completable> completables = new ArrayList<>();
        // ignoreElement drops the result value and keeps only completion or error, so the call can
        // be merged as a Completable.
        completables.add(BriaGraph.INSTANCE.getCallLogApi().markAllRead().ignoreElement());
        if (BriaGraph.INSTANCE.getPushToTalk().isEnabled()) {
            completables.add(BriaGraph.INSTANCE.getPttCallLog().markAllAsSeen());
        }
        // merge subscribes to all sources together and completes when every one completes. Any
        // error goes to the logging handler.
        mClearMissedCallsDisposable = Completable.merge(completables)
                .subscribe(() -> {},
                        e -> {
                            Log.e(TAG, "CallLogApi error ", e );
                        });
    }

    /**
     * Tolerates null, since the field is null before the first markAllRead.
     */
    private void dispose(final @Nullable Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
